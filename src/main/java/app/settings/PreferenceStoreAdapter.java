/*
 * Routes every read and write of an androidx preference screen to the SharedPreferences instance
 * returned by App.getPreferences, so the settings UI and any other code using that instance see
 * the same values. Each getter passes the caller's default through for absent keys. Each setter
 * commits with apply(), which updates the in-memory values at once and writes to disk
 * asynchronously.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceDataStore;

import java.util.Set;

import su.zenlebex.client54_deliveio.App;

/**
 * Preference data store that keeps its values in the application's {@code SharedPreferences}.
 */
public class PreferenceStoreAdapter extends PreferenceDataStore {

    /**
     * Resolved once in the constructor; every getter and setter goes through this same instance.
     */
    SharedPreferences prefs;

    public PreferenceStoreAdapter(Context context) {
        prefs = App.getPreferences(context);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    @Override
    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    @Override
    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    @Override
    public Set getStringSet(String key, Set defValues) {
        return prefs.getStringSet(key, defValues);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    @Override
    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    @Override
    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Raw Set types here are passed straight through to SharedPreferences in both directions.
     */
    @Override
    public void putStringSet(String key, Set values) {
        prefs.edit().putStringSet(key, values).apply();
    }
}
