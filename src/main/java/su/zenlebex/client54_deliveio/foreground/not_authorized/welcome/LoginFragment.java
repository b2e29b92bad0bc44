/*
 * Offers three ways to configure the app before sign-in: opening the preferences screen empty,
 * scanning a QR code, or typing a code whose settings are then downloaded. A scan and a download
 * both end in onConfigReceived, which passes the settings string to the preferences screen as the
 * "settings" argument. The screen also shows an optional branded welcome text, and hides the
 * appLogo view when the welcomeLogo drawable is taller than 1dp in pixels.
 */
package su.zenlebex.client54_deliveio.foreground.not_authorized.welcome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.settings.ConfigReceiver;
import app.settings.PreferencesDownloadTask;

import app.util2.LogUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.preferences.QRScannerActivity;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;

public class LoginFragment extends BaseFragment implements ConfigReceiver {
    View rootView;

    /**
     * Latest download; starting another cancels it first, so at most one started by this screen is
     * running.
     */
    private AsyncTask settingsTask;

    /**
     * Registered in a field initializer so the launcher exists before the fragment is created.
     * Only RESULT_OK with a non-null extras bundle counts as a scan; every other outcome logs and
     * shows the scan-failed toast.
     */
    private final ActivityResultLauncher scanLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if(result.getResultCode() == Activity.RESULT_OK){
                    Intent intent = result.getData();
                    if(intent != null && intent.getExtras() != null){
                        String bundledData = intent.getExtras().getString("data");

                        LoginFragment.this.onConfigReceived(bundledData);
                        return;
                    }
                }

                LogUtils.logDebug("LoginFragment","Scan failed");
                Toast.makeText(getContext(), R.string.settings_scan_failed, Toast.LENGTH_SHORT).show();
            }
        });

    /**
     * This fragment is passed to PreferencesDownloadTask as its ConfigReceiver, so a downloaded
     * configuration comes back through onConfigReceived.
     */
    protected void downloadSettings(String code) {
        if (settingsTask != null && !settingsTask.isCancelled()) {
            settingsTask.cancel(true);
        }

        settingsTask = new PreferencesDownloadTask(requireContext(), LoginFragment.this);
        settingsTask.execute(new String[]{code});
    }

    /**
     * Common end point for scanned and downloaded settings; the raw string is passed on unchanged.
     */
    @Override
    public void onConfigReceived(String settings){
        Bundle args = new Bundle();
        args.putString("settings", settings);
        navController.navigate(R.id.action_loginFragment_to_preferencesFragment, args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login, container, false);

        int resID = getResources().getIdentifier("branding_welcome_text", "string", requireContext().getPackageName());
        // A missing resource gives "", and the value "None" gives null; either leaves the TextView
        // empty.
        String welcomeText = (resID != 0) ? getString(resID) : "";
        if (welcomeText.equals("None")) {
            welcomeText = null;
        }

        TextView welcomeTextView = rootView.findViewById(R.id.welcomeText);
        if (welcomeTextView != null)
            welcomeTextView.setText(welcomeText);

        // 1dp в пикселях.
        long buttonGroup = Math.round( Math.ceil( TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, requireContext().getResources().getDisplayMetrics()) ) );

        ImageView welcomeLogo = rootView.findViewById(R.id.welcomeLogo);
        long welcomeLogoHeight = welcomeLogo.getDrawable().getIntrinsicHeight();

        // Example: on a display where 1dp is 2.625 px the threshold is ceil to 3, so a 3 px logo
        // keeps the app icon and a 4 px logo hides it. A drawable with no intrinsic height reports
        // -1 and never hides it.
        if (welcomeLogoHeight > buttonGroup) {
            // не показываем іконку
            rootView.findViewById(R.id.appLogo).setVisibility(View.GONE);
        }

        Button loginButton = rootView.findViewById(R.id.handleManualSettings);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual setup opens the preferences screen with no "settings" argument.
                navController.navigate(R.id.action_loginFragment_to_preferencesFragment);
            }
        });

        Button qrcodeButton = rootView.findViewById(R.id.handleScanSettings);
        qrcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanLauncher.launch(new Intent(getContext(), QRScannerActivity.class));
            }
        });

        ((Button)rootView.findViewById(R.id.handleDownloadSettings)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for a settings code in a dialog with a plain text field; Cancel only closes
                // it.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                alertDialog.setTitle(R.string.code);
                alertDialog.setMessage(R.string.enter_code);

                final EditText input = new EditText(getContext());
                alertDialog.setView(input);

                alertDialog.setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The code is lowercased, so "AbC1" is sent as "abc1"; it is not
                                // trimmed, and an empty entry is still downloaded.
                                String code = input.getText().toString().toLowerCase();
                                LogUtils.logDebug("LoginFragment","Settings code: " + code);
                                downloadSettings(code);
                            }
                        });

                alertDialog.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Canceled.
                            }
                        });

                alertDialog.show();
            }
        });

        return rootView;
    }
}
