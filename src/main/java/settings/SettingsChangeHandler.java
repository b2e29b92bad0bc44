package settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util2.CrashReports;
import su.zenlebex.client54_deliveio.App;

/**
 * Keeps the settings attached to crash reports current.
 */
public abstract class SettingsChangeHandler {
    private static SharedPreferences.OnSharedPreferenceChangeListener listener;

    public static void onSettingsChanged(Context context) {
        CrashReports.initCrashReporting(context);
    }

    public static void putValue(String key, String value) {
        try {
            FirebaseCrashlytics.getInstance().setCustomKey(key, value == null ? "" : value);
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * From now on, each change of a setting updates the report settings.
     */
    public static void register(Activity activity) {
        final Context context = activity.getApplicationContext();
        listener = (prefs, key) -> onSettingsChanged(context);
        App.getPreferences(context).registerOnSharedPreferenceChangeListener(listener);
    }
}
