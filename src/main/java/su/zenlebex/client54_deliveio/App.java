/*
 * Stores the application's base context in a static field at startup, then copies the legacy
 * default preferences into the named store. It then runs the numbered settings migrations on that
 * store and applies the saved language, or a supported one. The static accessors return null until
 * onCreate has set the context, so earlier callers get no preferences. Both migrations are
 * synchronized on the instance and write a marker, so their work is not repeated on later starts.
 */
package su.zenlebex.client54_deliveio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import java.util.List;
import java.util.Map;

import currency.SoundPlayer;

import app.util2.LocaleUtils;
import app.util2.AppUtils;

import sharedprefs.PreferenceUtils;

public class App extends MultiDexApplication {
    /**
     * Set in onCreate; while it is null, getNamedPreferences and getDefaultPreferences return
     * null.
     */
    private static Context appContext;
    public static String defaultPrefsName = "DEFAULT";

    public static Context getAppContext() {
        return appContext;
    }

    public static SharedPreferences getDefaultPreferences() {
        return getNamedPreferences(App.defaultPrefsName);
    }

    public static SharedPreferences getPreferences(Context context) {
        if (context == null) return null;
        return PreferenceUtils.getSharedPreferences(context, App.defaultPrefsName);
    }

    public static SharedPreferences getNamedPreferences(String name) {
        if (getAppContext() == null) return null;
        return PreferenceUtils.getSharedPreferences(getAppContext(), name);
    }

    public synchronized void migrateSettings(SharedPreferences prefs) {
        SharedPreferences.Editor editor;
        // Last applied migration step, 0 when none is stored; each block below runs only if this
        // value is lower than its step number, and then raises it.
        int  toVer = prefs.getInt("lastMigration", 0);
        if (toVer < 1) {
            editor = prefs.edit();
            for (String k : (List<String>) SoundPlayer.SOUND_KEYS) {
                String s = prefs.getString(k, null);
                // Only the exact notification-sound URI is replaced by the "default" marker; null
                // or blank values and any other URI are left unchanged.
                if (!AppUtils.isBlank(s) && s.equals("content://settings/system/notification_sound")) {
                    editor.putString(k, "default");
                }
            }
            editor.apply();
            toVer = 1;
        }
        // Writes the step back even when no block ran, so after the first call the stored value is
        // at least 1.
        editor = prefs.edit();
        editor.putInt("lastMigration", toVer).apply();
    }

    public synchronized void migrateLegacyPreferences() {
        SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The flag lives in the old store, so once it is set the copy is skipped on every later
        // start.
        if (oldPrefs.getBoolean("migrated", false)) {
            return;
        }
        SharedPreferences preferences = getDefaultPreferences();
        Map prefs = oldPrefs.getAll();
        SharedPreferences.Editor edit = preferences.edit();
        // Clearing first makes the named store hold only the copied Boolean and String entries;
        // values of other types are dropped, and keys already in the named store are lost.
        edit.clear();
        for (Object key : prefs.keySet()) {
            Object value = prefs.get(key);
            if (value instanceof Boolean) {
                edit.putBoolean((String)key, (Boolean)value);
            } else if (value instanceof String) {
                edit.putString((String)key, (String)value);
            }
        }
        // commit writes synchronously, so the copied values are saved before the migrated flag; if
        // the process dies in between, the next start copies again.
        edit.commit();
        SharedPreferences.Editor defaultEditor = oldPrefs.edit();
        defaultEditor.putBoolean("migrated", true);
        defaultEditor.commit();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.updateResourcesLocale(getBaseContext());
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the migrations, because getDefaultPreferences reads this context.
        appContext = getBaseContext();
        migrateLegacyPreferences();
        SharedPreferences prefs = getDefaultPreferences();
        migrateSettings(prefs);
        String supportedLanguage = LocaleUtils.getSupportedLanguage(this);
        // A stored "locale" wins; the supported language is only the fallback when none is saved.
        LocaleUtils.applyLanguage(this, prefs.getString("locale", supportedLanguage));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
