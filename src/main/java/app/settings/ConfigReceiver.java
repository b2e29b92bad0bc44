/*
 * Callback that receives a non-blank configuration line downloaded by PreferencesDownloadTask.
 */
package app.settings;

public interface ConfigReceiver {
    void onConfigReceived(String prefsUrl);
}
