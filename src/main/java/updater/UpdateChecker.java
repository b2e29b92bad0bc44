package updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.util2.LogUtils;
import su.zenlebex.client54_deliveio.R;
import updateoptions.ResponseFormat;
import updateoptions.UpdateMode;

/**
 * Asks an update server for the latest build and offers it when it is newer than the installed
 * one. The request runs on its own thread; the answer is shown on the activity's UI thread.
 */
public class UpdateChecker {
    private static final String TAG = "UpdateChecker";
    private static final int TIMEOUT_MS = 15000;

    private final Activity activity;
    private ResponseFormat format = ResponseFormat.JSON;
    private UpdateMode mode = UpdateMode.DIALOG;
    private String url;
    private boolean notifyUpToDate;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    public UpdateChecker setFormat(ResponseFormat format) {
        this.format = format;
        return this;
    }

    public UpdateChecker setUrl(String url) {
        this.url = url;
        return this;
    }

    public UpdateChecker setMode(UpdateMode mode) {
        this.mode = mode;
        return this;
    }

    /**
     * Whether the user is told when the installed build is already the latest.
     */
    public UpdateChecker setNotify(Boolean notify) {
        this.notifyUpToDate = Boolean.TRUE.equals(notify);
        return this;
    }

    public void start() {
        if (url == null) return;
        new Thread(this::check, TAG).start();
    }

    private void check() {
        try {
            JSONObject latest = parse(download(url));
            int latestCode = latest.getInt("latestVersionCode");
            String latestName = latest.optString("latestVersion", String.valueOf(latestCode));
            String updateUrl = latest.getString("url");
            String notes = latest.optString("releaseNotes", "");
            if (latestCode > installedVersionCode()) {
                activity.runOnUiThread(() -> offer(latestName, notes, updateUrl));
            } else if (notifyUpToDate) {
                activity.runOnUiThread(() -> Toast.makeText(activity, R.string.update_up_to_date, Toast.LENGTH_SHORT).show());
            }
        } catch (IOException | JSONException | PackageManager.NameNotFoundException e) {
            LogUtils.logWarning(TAG, "Update check failed: " + e);
        }
    }

    private JSONObject parse(String body) throws JSONException {
        switch (format) {
            case JSON:
            default:
                return new JSONObject(body);
        }
    }

    private int installedVersionCode() throws PackageManager.NameNotFoundException {
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        return info.versionCode;
    }

    private static String download(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    private void offer(String latestName, String notes, String updateUrl) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        switch (mode) {
            case DIALOG:
            default:
                String message = activity.getString(R.string.update_available_message, latestName);
                if (!notes.isEmpty()) message += "\n\n" + notes;
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.update_available_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.update_install, (dialog, which) -> open(updateUrl))
                        .setNegativeButton(R.string.update_later, null)
                        .show();
        }
    }

    private void open(String updateUrl) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
        } catch (ActivityNotFoundException e) {
            LogUtils.logWarning(TAG, "No app opens " + updateUrl);
        }
    }
}
