/*
 * Holds the settings screen and brings new connection settings in from three sources: a code typed
 * into a dialog and passed to DownloadPreferencesTask, a QR code read by QRScannerActivity, or a
 * "settings" extra in the launching intent. The scan and intent paths go through
 * onSettingsReceived into importSettings, which decrypts the text, parses it as JSON and writes
 * the values to the shared preferences. A successful import then calls resetSession, shows a toast
 * and closes the screen. The encrypted "rates" file is rewritten on a background thread as part of
 * that reset.
 */
package su.zenlebex.client54_deliveio.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.json.JSONObject;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.config.PrefKeys;
import su.zenlebex.client54_deliveio.push.PushManager;
import su.zenlebex.client54_deliveio.service.SkatService;
import su.zenlebex.client54_deliveio.ui.base.BaseActivity;
import su.zenlebex.client54_deliveio.util.AppLog;
import su.zenlebex.client54_deliveio.util.CredentialUtil;
import su.zenlebex.client54_deliveio.util.StringUtils;

public class PreferencesActivity
        extends BaseActivity
    implements SettingsListener {

    private final static String TAG = PreferencesActivity.class.getSimpleName();

    /**
     * Registered in onCreate and launched by handleScanPreferences; its callback gets the
     * scanner's result.
     */
    private ActivityResultLauncher<Intent> scanLauncher;

    /**
     * сохранение тарифов
     */
    private void saveRates(String[] rateRows) {
        // Declared outside the try so finally can close it; closing flushes the buffer and lets
        // the cipher stream write its final block, so without close the file would be incomplete.
        BufferedOutputStream os = null;
        try {
            // Mode 0 is private mode, which replaces any existing file contents rather than
            // appending.
            os = new BufferedOutputStream(
                    new CipherOutputStream(getBaseContext().openFileOutput("rates", 0),
                            CredentialUtil.getEncryptCipher())
            );
            for (int i = 0; i < rateRows.length; ++i) {
                // Each row ends with a newline so updateRates can read rows back with readLine.
                String row = String.format("%s\n", rateRows[i]);
                os.write(row.getBytes("UTF-8"));
            }
        }
        catch (Exception e) {
            // Failures are only printed; the caller gets no signal and the file may be partly
            // written.
            e.printStackTrace();
        }
        finally {
            try {
                if (os != null) os.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * замена тарифа
     */
    private void updateRates(String rateRow) {
        // File work runs on a new thread so the UI thread is not blocked; no result or error is
        // reported back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader reader = null;
                List<String> rates = new ArrayList<>();
                String[] rateRows = null;
                try {
                    reader = new BufferedReader(
                            new InputStreamReader(
                                    new CipherInputStream(getBaseContext().openFileInput("rates"), CredentialUtil.getDecryptCipher()),
                                    StandardCharsets.UTF_8
                            )
                    );
                    // Only the first line is read, so the rewritten file holds the single new row.
                    // On an empty file readLine gives null, but the list still has one slot, so
                    // set(0) works; for example, with rateRow "" the file becomes one empty row.
                    rates.add(reader.readLine());
                    rates.set(0, rateRow);
                    rateRows = rates.toArray(new String[rates.size()]);
                }
                catch (FileNotFoundException e) {
                    // файла тарифов ещё нет
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    try {
                        if (reader != null) reader.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    if (rateRows != null && rateRows.length > 0) {
                        saveRates(rateRows);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * применение настроек
     */
    public void importSettings(String settings) {
        try {
            CredentialUtil crypto = CredentialUtil.getInstance();
            // The incoming text is ciphertext; it is decrypted with the shared CredentialUtil
            // instance before parsing.
            String json = crypto.decrypt(settings);
            AppLog.log(TAG, "Расшифрованный json получен");
            JSONObject prefs = new JSONObject(json);

            SharedPreferences.Editor editor = this.prefs.edit();
            // These four keys are required: getString throws if any is missing, which skips apply,
            // leaves the preferences unchanged and shows the decode error toast.
            editor.putString(PrefKeys.SERVER, prefs.getString("server"));
            editor.putString(PrefKeys.PORT, prefs.getString("port"));
            editor.putString(PrefKeys.LOGIN, prefs.getString("login"));
            editor.putString(PrefKeys.PASSWORD, prefs.getString("password"));
            // Remote server and port are optional; when absent the previously stored values stay.
            if (prefs.has("rserver")) {
                editor.putString(PrefKeys.RSERVER, prefs.getString("rserver"));
            }
            if (prefs.has("rport")) {
                editor.putString(PrefKeys.RPORT, prefs.getString("rport"));
            }
            // When "hash" is present, the plain password written above is replaced by its
            // encrypted form and the flag is set; otherwise the flag is removed so an old true
            // value does not remain.
            if (prefs.has("hash")) {
                editor.putString(PrefKeys.PASSWORD, CredentialUtil.getInstance().encrypt(prefs.getString("password")));
                editor.putBoolean(PrefKeys.HASH, true);
            }
            else {
                editor.remove(PrefKeys.HASH);
            }
            // Only the key's presence matters; its value is ignored.
            if (prefs.has("hide")) {
                editor.putBoolean(PrefKeys.HIDE, true);
            }
            else {
                editor.remove(PrefKeys.HIDE);
            }

            if (prefs.has("hash")) {
                editor.putString(PrefKeys.PASSWORD, CredentialUtil.getInstance().encrypt(prefs.getString("password")));
                editor.putBoolean(PrefKeys.HASH, true);
            }
            else {
                editor.remove(PrefKeys.HASH);
            }
            // Every change made above is applied together in one asynchronous write.
            editor.apply();

            resetSession();

            Toast.makeText(PreferencesActivity.this, R.string.settings_load_done, Toast.LENGTH_LONG).show();
            finish();
        }
        catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(PreferencesActivity.this, R.string.settings_decode_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Сброс сессии при изменении настроек
     */
    public void resetSession() {
        // Drops the shared connection held in SkatService.
        SkatService.connection = null;
        // Blanks the first rate row on a background thread.
        updateRates("");
        // установим флаг сброса сессии
        prefs.edit().putBoolean(PrefKeys.RESET_PENDING, true).apply();
        PushManager.register(this);
    }

    /**
     * обработчик нажатия на кнопку скачивания настроек по коду
     */
    public void handleDownloadPreferences(View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.code);
        alert.setMessage(R.string.enter_code);

        final EditText input = new EditText(this);
        alert.setView(input);
        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The code is lowercased before it is logged and handed to the download task.
                String code = input.getText().toString().toLowerCase();
                AppLog.log(TAG, "Введен код для скачивания " + code);
                // A new task is created on each click.
                DownloadPreferencesTask prefManager = new DownloadPreferencesTask(PreferencesActivity.this);
                prefManager.execute(code);
            }
        });

        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alert.show();
    }

    /**
     * обработчик события нажатия на кнопку сканирования настроек кода
     */
    public void handleScanPreferences(View view) {
        Intent intent = new Intent(this, QRScannerActivity.class);
        scanLauncher.launch(intent);
    }

    @Override
    public void onSettingsReceived(String data) {
        AppLog.log(TAG, "settings: " + data);
        importSettings(data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // On recreation the fragment manager restores the fragment itself, so replacing it again
        // would add a second instance.
        if (savedInstanceState == null) {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.replace(R.id.settings, new PreferencesFragment());
            t.commit();
        }

        // The Activity Result API requires registration before the activity starts, so this must
        // stay in onCreate; the callback reads the "data" extra set by the scanner.
        scanLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent intent = result.getData();
                            if (intent != null && intent.getExtras() != null) {
                                onSettingsReceived(intent.getExtras().getString("data"));
                                return;
                            }
                        }
                        // Reached when the result is not OK, for example when the scanner closes
                        // after a camera denial, or when the "data" extras are missing.
                        AppLog.log(PreferencesActivity.TAG, "Scan failed");
                        Toast.makeText(PreferencesActivity.this, R.string.settings_scan_failed, Toast.LENGTH_SHORT).show();
                    }
                }
        );

        // Settings can also arrive in the launching intent; they are imported at once, and a
        // successful import finishes this activity.
        Intent intent = getIntent();
        if (intent == null) return;
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        String settings = extras.getString("settings", null);
        if (!StringUtils.isEmpty(settings)) onSettingsReceived(settings);
    }

}
