/*
 * Lets the user obtain server settings and sends them back into the launch flow. Settings can come
 * from a typed code handed to DownloadPreferencesTask, a QR scan, or manual editing. Scanned
 * settings are passed to PreferencesActivity through onSettingsReceived, and any return from
 * PreferencesActivity restarts LaunchActivity, which re-evaluates startup. The screen shows the
 * register fragment (mode 0) when a registration URL resource is configured, and the login
 * fragment (mode 1) otherwise. A background StatusChecker keyed by ANDROID_ID switches the
 * register button's label when the server already has a form for this device.
 */
package su.zenlebex.client54_deliveio.ui.launch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.ui.DriverFormActivity;
import su.zenlebex.client54_deliveio.ui.settings.DownloadPreferencesTask;
import su.zenlebex.client54_deliveio.ui.settings.PreferencesActivity;
import su.zenlebex.client54_deliveio.ui.settings.QRScannerActivity;
import su.zenlebex.client54_deliveio.ui.settings.SettingsListener;
import su.zenlebex.client54_deliveio.util.AppLog;
import su.zenlebex.client54_deliveio.util.StringUtils;

public class LoginActivity extends FragmentActivity implements SettingsListener {

    public static final String TAG = LoginActivity.class.getSimpleName();


    // 0 - register fragment, 1 - login fragment
    private Integer mode;

    RegisterFragment registerFragment;
    LoginFragment loginFragment;
    /**
     * Only the latest request of each kind is kept; starting a new one cancels the previous task
     * if it is not already cancelled.
     */
    AsyncTask<String, Integer, String> settingsCodeTask;
    AsyncTask<String, Integer, String> driverStatusTask;
    /**
     * Looked up in onCreate after the first setMode and null before that, so refreshRegisterButton
     * checks it before use.
     */
    Button registerButton;
    
    /**
     * Used both for manual editing and for settings received from a scan or code; whatever result
     * comes back, restartLaunch follows.
     */
    private ActivityResultLauncher<Intent> manualSettingsLauncher;
    private ActivityResultLauncher<Intent> scanLauncher;


    // ----------------------------------------------------------------------------------------------
    //
    // StatusChecker
    //
    // ----------------------------------------------------------------------------------------------

    private static class StatusChecker extends AsyncTask<String, Integer, String> {

        /**
         * Weak references let the activity and button be collected while the request is still
         * running; both callbacks give up if either has been cleared.
         */
        private final WeakReference<Context> contextRef;
        private final WeakReference<Button> buttonRef;

        public StatusChecker(Context context, Button registerButton) {
            this.contextRef = new WeakReference<>(context);
            this.buttonRef = new WeakReference<>(registerButton);
        }


        /**
         * params[0] is the device uid. An empty uid, a cleared context or any exception yields "".
         * Otherwise it requests <register URL>/status?uid=<uid>; for example, uid "abc" is
         * appended as "?uid=abc".
         */
        @Override
        protected String doInBackground(String... params) {
            Context context = contextRef.get();
            if (context == null) {
                return "";
            }
            try {
                if (params[0].equals(""))
                    return "";
                URL url = new URL(context.getString(R.string.branding_new_driver_url) + "/status?uid=" + params[0]);
                URLConnection c = url.openConnection();

                // Only the first line of the response is read; try-with-resources closes the
                // reader.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
                    return reader.readLine();
                }
            } catch (Exception ex) {
                AppLog.d(TAG, "Ошибка проверки обновлений");
                AppLog.e(TAG, ex.toString() + " " + ex.getMessage());
                return "";
            }
        }


        @Override
        protected void onPostExecute(String result) {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }
            Button b = buttonRef.get();
            if (b == null)
                return;
            try {
                AppLog.d(TAG, "Результат " + result);
                JSONObject obj = new JSONObject(result);
                boolean status = obj.getBoolean("exist");
                if (status) {
                    b.setText(context.getString(R.string.driver_form_status));
                } else {
                    b.setText(context.getString(R.string.driver_form));
                }

            } catch (Exception ex) {
                AppLog.e(TAG, ex.toString() + " " + ex.getMessage());
                b.setText(context.getString(R.string.driver_form));
            }
        }
    }




    /**
     * Checks only while the button still shows the form label, so once it has switched to the
     * status label, later resumes stop querying. The device's ANDROID_ID is used as the uid.
     */
    private void refreshRegisterButton() {
        if (hasRegisterUrl() && registerButton != null) {
            if ((registerButton.getText().equals(getString(R.string.driver_form)))) {
                String uid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                checkDriverStatus(uid);
            }
        }
    }


    /**
     * Finishing first and then starting LaunchActivity reruns the full startup chain with whatever
     * settings are now stored.
     */
    public void restartLaunch() {
        finish();
        startActivity(new Intent(this, LaunchActivity.class));
    }

    
    /**
     * The resource is looked up by name, so a build without it gets id 0 and counts as having no
     * URL; the literal value "None" is also treated as absent.
     */
    protected boolean hasRegisterUrl() {
        String registerUrl = "";
        int resId = getResources().getIdentifier("branding_new_driver_url", "string", getPackageName());
        if (resId != 0) {
            registerUrl = getString(resId);
            if (registerUrl.equals("None"))
                registerUrl = null;
        }
        return !StringUtils.isEmpty(registerUrl);
    }


    /**
     * DownloadPreferencesTask receives this activity, which implements SettingsListener; any
     * earlier settings request still running is cancelled first.
     */
    protected void startSettingsCodeTask(String code) {
        if (settingsCodeTask != null && !settingsCodeTask.isCancelled()) {
            settingsCodeTask.cancel(true);
        }
        settingsCodeTask = new DownloadPreferencesTask(this);
        settingsCodeTask.execute(code);
    }


    protected void checkDriverStatus(String uid) {
        if (driverStatusTask != null && !driverStatusTask.isCancelled()) {
            driverStatusTask.cancel(true);
        }
        driverStatusTask = new StatusChecker(this, registerButton);
        driverStatusTask.execute(uid);
    }


    protected void setMode(int mode) {
        this.mode = mode;
        showModeFragment();
    }


    /**
     * Fragments are created on first use and reused afterwards. The login fragment goes on the
     * back stack only when registration is available, so Back returns to the register fragment.
     * The isAdded check stops repeated calls from onResume from stacking duplicate entries.
     */
    protected void showModeFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (mode) {
            case 1:
                if (loginFragment == null) {
                    loginFragment = LoginFragment.newInstance();
                }
                transaction.replace(R.id.fragmentContainer, loginFragment);
                if (hasRegisterUrl() && !loginFragment.isAdded())
                    transaction.addToBackStack(null);
                break;

            case 0:
                if (registerFragment == null) {
                    registerFragment = RegisterFragment.newInstance();
                }
                transaction.replace(R.id.fragmentContainer, registerFragment);
                break;
        }
        transaction.commit();
    }


    public void handleDownloadSettings(View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.code);
        alert.setMessage(R.string.enter_code);

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The code is lowercased before the request, so "AbC12" is sent as "abc12".
                String code = input.getText().toString().toLowerCase();
                AppLog.d(TAG, "Settings code: " + code);
                startSettingsCodeTask(code);
            }
        });

        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }


    // ----------------------------------------------------------------------------------------------
    //
    // onClick
    //
    // ----------------------------------------------------------------------------------------------

    
    public void handleLogin(View view) {
        // Switches to the login fragment; when registration is available this also adds a
        // back-stack entry.
        setMode(1);
    }
    

    public void handleManualSettings(View view) {
        manualSettingsLauncher.launch(new Intent(this, PreferencesActivity.class));
    }


    /**
     * Asks Firebase Installations for its token without forcing a refresh. The form opens whether
     * or not this succeeds, and REGISTRATION_ID is attached only when a token was obtained.
     */
    public void handleRegister(View view) {
        AppLog.d(TAG, "Button press driver_form settings");
        FirebaseInstallations.getInstance().getToken(false)
                .addOnCompleteListener(new OnCompleteListener<InstallationTokenResult>() {
                    @Override
                    public void onComplete(Task<InstallationTokenResult> task) {
                        InstallationTokenResult result = task.isSuccessful() ? task.getResult() : null;
                        Intent intent = new Intent(LoginActivity.this, DriverFormActivity.class);
                        if (result != null) {
                            intent.putExtra("REGISTRATION_ID", result.getToken());
                        }
                        startActivity(intent);
                    }
                });
    }


    public void handleScanSettings(View view) {
        scanLauncher.launch(new Intent(this, QRScannerActivity.class));
    }


    /**
     * The raw settings text is passed as the "settings" extra, and the editor's result leads to
     * restartLaunch through manualSettingsLauncher.
     */
    @Override
    public void onSettingsReceived(String settingsData) {
        AppLog.d(TAG, "settings: " + settingsData);
        Intent intent = new Intent(this, PreferencesActivity.class);
        intent.putExtra("settings", settingsData);
        manualSettingsLauncher.launch(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The result code is ignored, so saving and cancelling both restart the launch flow.
        manualSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                restartLaunch();
            }
        });

        scanLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // Only RESULT_OK with extras is forwarded; if the extras lack the "data" key, null
                // is passed on. Every other outcome shows a toast.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null && data.getExtras() != null) {
                        String settingsData;
                        settingsData = data.getExtras().getString("data");
                        onSettingsReceived(settingsData);
                        return;
                    }
                }
                AppLog.d(TAG, "Scan failed");
                Toast.makeText(LoginActivity.this, R.string.settings_scan_failed,
                        Toast.LENGTH_SHORT).show();
            }
        });

        // No registration URL means the login fragment (1); otherwise the register fragment (0) is
        // shown first.
        int mode = !hasRegisterUrl() ? 1 : 0;
        setMode(mode);

        registerButton = findViewById(R.id.welcomeRegisterButton);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The fragment for the current mode is re-applied on every resume, before the register
        // button's status check runs.
        showModeFragment();
        refreshRegisterButton();
    }
}
