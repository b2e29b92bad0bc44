/*
 * Downloads one line of text from a configuration address on a background thread and hands it to a
 * ConfigReceiver on the main thread. doInBackground appends the first execute() argument to a
 * fixed base address, reads only the first response line, and turns any failure into an empty
 * string. onPostExecute shows an error toast for a blank result or passes the line to the
 * callback. The callback is held weakly, so a receiver that has already been collected is skipped
 * without a toast.
 */
package app.settings;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;

import app.util2.AppUtils;
import app.util2.LogUtils;

import su.zenlebex.client54_deliveio.R;

public class PreferencesDownloadTask extends AsyncTask<String, Void, String> {
    private final Context context;
    private final WeakReference callbackRef;

    public PreferencesDownloadTask(Context context, ConfigReceiver callback) {
        this.context = context;
        this.callbackRef = new WeakReference<>(callback);
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // Calling execute() with no arguments throws here; the catch below turns that into an
            // empty result.
            String prefsUrl = params[0];
            URL url = new URL("https://config.example/" + prefsUrl);
            InputStream in = url.openConnection().getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String response;
            try {
                // Only the first line is kept; readLine returns null when the body is empty.
                response = reader.readLine();
            } finally {
                reader.close();
            }
            LogUtils.logDebug("DownloadPreferencesTask", "Скачен код с сервера " + response);
            return response;
        } catch (Exception e) {
            LogUtils.logDebug("DownloadPreferencesTask", "Ошибка проверки обновлений");
            LogUtils.logError("DownloadPreferencesTask", e.toString() + " " + e.getMessage());
            return "";
        }
    }

    @Override
    protected void onPostExecute(String prefsUrl) {
        ConfigReceiver callback = (ConfigReceiver) callbackRef.get();
        if (callback == null) {
            return;
        }

        if (AppUtils.isBlank(prefsUrl)) {
            Toast.makeText(context, R.string.settings_load_error, Toast.LENGTH_LONG).show();
        } else {
            callback.onConfigReceived(prefsUrl);
        }
    }
}
