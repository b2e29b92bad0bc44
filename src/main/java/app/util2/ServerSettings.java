/*
 * Stores imported server connection settings and keeps an encrypted local rates file.
 * importSettings decrypts the imported string into JSON, writes host, port, credentials and flags
 * to the preferences, lets branding resources override the servers, then calls resetSettings.
 * resetSettings clears the cached rates, starts updateRates and notifies the settings handler.
 * updateRates reads the rates file on a background thread and rewrites it through writeRates.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.json.JSONObject;

import settings.SettingsChangeHandler;
import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.service.SkatService;

/**
 * Сохранение данных сервера
 */
public abstract class ServerSettings {

    /**
     * Returns true only when decryption, parsing, the commit and the reset all succeed; an
     * exception before the commit leaves stored preferences unchanged and shows the decode error
     * toast.
     */
    public static boolean importSettings(Context context, String data) {
        if (context == null) {
            return false;
        }

        boolean result = false;
        try {
            SharedPreferences settings = App.getPreferences(context);

            CryptoUtils.CipherHolder cryptoUtils = CryptoUtils.getCipherHolder();
            // The imported data is itself encrypted; its plain text must be a JSON object.
            String dataString = cryptoUtils.decryptString(data);
            LogUtils.logDebug("PreferencesUtil", "Расшифрованный json получен");
            JSONObject data1 = new JSONObject(dataString);
            SharedPreferences.Editor editor = settings.edit();
            // These four keys are read with getString, so a missing one throws JSONException and
            // aborts the whole import.
            editor.putString("mainServer", data1.getString("server"));
            editor.putString("mainPort", data1.getString("port"));
            editor.putString("login", data1.getString("login"));
            editor.putString("password", data1.getString("password"));

            // Reserve host and port are written only when present; absent keys keep the previously
            // stored values.
            if (data1.has("rserver")) { // Резервный хост
                editor.putString("reservServer", data1.getString("rserver"));
            }
            if (data1.has("rport")) { // Резервный порт
                editor.putString("reservPort", data1.getString("rport"));
            }
            // With the hash flag the password is overwritten by its encrypted form and
            // useHashPassword is set; without it the flag is removed and the plain password stays.
            if (data1.has("hash")) { // Признак использования хеша пароля
                editor.putString("password", cryptoUtils.encryptString(data1.getString("password")));
                editor.putBoolean("useHashPassword", true);
            } else {
                editor.remove("useHashPassword");
            }
            if (data1.has("hide")) { // Признак использования настройки скрытия настроек после ввода
                editor.putBoolean("hideConnectionInfo", true);
            } else {
                editor.remove("hideConnectionInfo");
            }

            if (data1.has("hash")) { // Признак использования хеша пароля
                editor.putString("password", cryptoUtils.encryptString(data1.getString("password")));
                editor.putBoolean("useHashPassword", true);
            } else {
                editor.remove("useHashPassword");
            }

            // Сервер, прописанный в branding
            int mainServerId = context.getResources().getIdentifier("branding_main_server", "string", context.getPackageName());
            // getIdentifier returns 0 when there is no branding_main_server string; otherwise it
            // replaces the imported main server and forces hideConnectionInfo on, whatever the
            // import said.
            if (mainServerId != 0) {
                editor.putString("mainServer", context.getString(mainServerId));
                // Скрываем настройки подключения
                editor.putBoolean("hideConnectionInfo", true);
            }

            // Резервный хост, прописанный в branding
            int mainServerId2 = context.getResources().getIdentifier("branding_reserv_server", "string", context.getPackageName());
            if(mainServerId2 != 0){
                editor.putString("reservServer", context.getString(mainServerId2));
            }

            // commit writes synchronously, so the values are stored before resetSettings runs.
            editor.commit();
            ServerSettings.resetSettings(context);
            Toast.makeText(context, R.string.settings_load_done, Toast.LENGTH_LONG).show();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.settings_decode_error, Toast.LENGTH_LONG).show();
        }

        return result;
    }

    /**
     * Сброс кэшированных данных о тарифах
     *
     * @param context - контекст приложения
     */
    public static void resetSettings(Context context) {
        // The cache is cleared first, then the rates file is rewritten with an empty first line;
        // that rewrite runs on its own thread, so it may finish after the handler call.
        SkatService.ratesData = null;
        updateRates(context, "");
        SettingsChangeHandler.onSettingsChanged(context);
    }

    /**
     * Запись в файл данных о тарифах
     *
     * @param context - контекст приложения
     * @param data    - массив строк данных с информаией о тарифах
     */
    public static void writeRates(Context context, String[] data) {

        OutputStream stream = null;

        try {
            // запись в файл данных
            CryptoUtils.getCipherHolder();
            // The app-private file is opened without append, so old contents are replaced; bytes
            // pass through the encrypting cipher before buffering.
            stream = new BufferedOutputStream(new CipherOutputStream(context.openFileOutput("rates", Context.MODE_PRIVATE), CryptoUtils.getEncryptCipher()));
            // Each entry becomes one UTF-8 line, e.g. {"a","b"} gives a, newline, b, newline; a
            // null entry is written as the text null.
            for (int i = 0; i < data.length; i++)
                stream.write(String.format("%s\n", data[i]).getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing flushes the buffer and finalizes the cipher stream; without it the file
            // would be left incomplete.
            try {
                if (stream != null)
                    stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Получение данных о тарифах из файла rates
     *
     * @param context       - контекст, нужен для открытия файла
     * @param defaultValues - значения для параметров тарифа, используются при
     *                      создании строк данных нового тарифа
     */
    public static void updateRates(final Context context, final String defaultValues) {

        // Runs on a new thread, so callers get no result and no completion signal.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader reader = null;
                String line;
                List<String> lines = new ArrayList<String>();


                String[] data = null;
                try {
                    CryptoUtils.getCipherHolder();
                    reader = new BufferedReader(new InputStreamReader(new CipherInputStream(context.openFileInput("rates"), CryptoUtils.getDecryptCipher()), StandardCharsets.UTF_8));

                    // чтение первой строки данных
                    line = reader.readLine();
                    // Only the first line is read and then replaced by defaultValues, so after a
                    // successful read the list holds exactly one entry, even when readLine gives
                    // null.
                    lines.add(line);
                    // Первая строка заменяется значениями по умолчанию
                    lines.set(0, defaultValues);

                    // With defaultValues of "" as from resetSettings, data is one empty string and
                    // the file is rewritten as a single newline.
                    data = lines.toArray(new String[lines.size()]);
                } catch (FileNotFoundException e) {
                    // файла нет...
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (reader != null)
                            reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try{
                    // data stays null when the file is missing or reading fails, so no file is
                    // written or created then.
                    if (data != null && data.length > 0)
                        writeRates(context, data);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
}
