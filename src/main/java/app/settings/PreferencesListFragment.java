/*
 * Shows the settings screen inflated from root_preferences, keeping each entry's summary in step
 * with its stored value and reacting to changes. onCreate loads the default preferences before the
 * base class builds the screen, then removes hidden entries and hooks the two server fields.
 * onResume repeats the hiding, registers for SharedPreferences changes and refreshes every
 * summary; onPause unregisters. Clicks on sound entries open SoundPreferenceDialog, and changes to
 * display-related keys reopen the preferences destination through a navigation deep link carrying
 * the changed key.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceDataStore;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import java.util.Objects;

import app.util2.AppUtils;
import app.util2.LogUtils;
import app.util2.ServerSettings;

import currency.SoundPlayer;

import androidx.navigation.NavDeepLinkBuilder;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseActivity;
import su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.preferences.PreferencesFragment;

public class PreferencesListFragment
        extends PreferenceFragmentCompat
        implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceChangeListener {

    private SharedPreferences prefs;

    /**
     * Key of the last clicked preference; kept across recreation through onSaveInstanceState and
     * onCreate.
     */
    private String currentKey = null;

    /**
     * Asks resolveRingtoneTitle for placeholder text instead of null in each of its fallback
     * cases, so the result suits a summary line.
     */
    public static @Nullable String ringtoneTitleOrDefault(@NonNull Context context, @Nullable String ringtoneUri) {
        String s = resolveRingtoneTitle(context, ringtoneUri, true);
        return s;
    }

    /**
     * Maps a stored sound value to a label: blank means no sound, the literal "default" means the
     * app default, and anything else is parsed as a URI and looked up through RingtoneManager.
     * Each case that cannot give a title returns placeholder text when defaultToUnknown is true
     * and null otherwise; for example "default" with false gives null, letting the caller supply
     * its own text.
     */
    public static @Nullable String resolveRingtoneTitle(@NonNull Context context, @Nullable String ringtoneUri, boolean defaultToUnknown) {
        Ringtone ringtone;

        try {
            if (AppUtils.isBlank(ringtoneUri)) {
                return defaultToUnknown ? context.getString(R.string.no_sound) : null;
            } else if (ringtoneUri.equals("default")) {
                return defaultToUnknown ? context.getString(R.string.default_value) : null;
            } else {
                ringtone = RingtoneManager.getRingtone(context, Uri.parse(ringtoneUri));
                if (ringtone == null) {
                    LogUtils.logDebug("PreferencesListFragment", "Ошибка загрузки рингтона "+ringtoneUri);
                    // RingtoneManager returns null when the URI cannot be resolved to a ringtone.
                    return defaultToUnknown ? "----" : null;
                }
                try {
                    // Any exception from getTitle falls back to the placeholder instead of
                    // propagating.
                    return ringtone.getTitle(context);
                } catch (Exception e) {
                    return defaultToUnknown ? "----" : null;
                }
            }
        } catch (IllegalStateException e) {
            return defaultToUnknown ? "----" : null;
        }
    }

    /**
     * A missing key reads as "default", so an unset sound shows the default label rather than "no
     * sound".
     */
    public static String getRingtoneSummary(Preference preference) {
        String value = App.getPreferences(preference.getContext()).getString(preference.getKey(), "default");
        LogUtils.logDebug("PreferencesListFragment", preference.getKey() + " ringtone value: '" + value + "'");
        return ringtoneTitleOrDefault(preference.getContext(), value);
    }

    /**
     * Only PreferenceCategory is descended into, recursively; any other entry, including other
     * group types, is treated as a leaf and gets its summary updated.
     */
    private void refreshPreference(Preference preference) {
        if (preference instanceof PreferenceCategory) {
            PreferenceCategory category = (PreferenceCategory) preference;
            for (int j = 0; j < category.getPreferenceCount(); j++) {
                Preference preference2 = category.getPreference(j);
                refreshPreference(preference2);
            }
        } else {
            updatePreferenceSummary(preference);
        }
    }

    /**
     * установить описание как текушее значение настройки
     */
    private void updatePreferenceSummary(Preference pref) {
        // findPreference returns null for keys that are not on this screen, which
        // onSharedPreferenceChanged passes straight in.
        if (pref == null) {
            LogUtils.logDebug("PreferencesListFragment", "Настройка не найдена. Игнорируем обновление описания");
            return;
        }
        try {
            if (pref instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) pref;
                try {
                    // Shows the human-readable entry that matches the stored value rather than the
                    // raw value.
                    pref.setSummary(listPreference.getEntry());
                } catch (IllegalStateException ignored) {
                    // summary stays unchanged
                }
            } else if (pref instanceof EditTextPreference) {
                EditTextPreference editTextPreference = (EditTextPreference) pref;
                // The password field keeps its resource summary so its text is not shown here.
                if (pref.getKey().equals("password")) {
                    return;
                }
                try {
                    pref.setSummary(editTextPreference.getText());
                } catch (IllegalStateException ignored) {
                    // summary stays unchanged
                }
            } else if (pref.getKey().startsWith("sound:")
                    || SoundPlayer.SOUND_KEYS.contains(pref.getKey())) {
                // Same test as onPreferenceTreeClick: a "sound:" prefix or membership in
                // SoundPlayer.SOUND_KEYS marks a sound entry whose summary is the ringtone title.
                String ringtoneUri = prefs.getString(pref.getKey(), "default");
                LogUtils.logDebug("PreferencesListFragment", pref.getKey() + " ringtone value: '" + ringtoneUri + "'");
                pref.setSummary(getRingtoneSummary(pref));
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // Set before inflating, so the inflated entries load and persist their values through
        // PreferenceStoreAdapter instead of the manager's own SharedPreferences.
        PreferenceDataStore prefs = new PreferenceStoreAdapter(getContext());
        getPreferenceManager().setPreferenceDataStore(prefs);
        setPreferencesFromResource(R.xml.root_preferences, s);
        // Fills summaries straight away, before the first onResume refresh.
        refreshAllPreferences();
    }

    /**
     * Removes entries according to stored flags: "hide_confirmsettings" equal to the string "1"
     * drops three confirmation entries from interface_cat, and a true "hideConnectionInfo" drops
     * the connection categories from the root screen. Runs in onCreate and again on every
     * onResume; an entry already removed is no longer found, so the null checks skip it.
     */
    public void hideUnwantedSettings() {
        try {
            PreferenceCategory interfaceCat = findPreference("interface_cat");

            // Stored as a string; a missing key reads as "0" and nothing is hidden.
            if (prefs.getString("hide_confirmsettings", "0").equals("1")) {
                if (interfaceCat == null) return;
                LogUtils.logDebug("PreferencesListFragment", "Hide confirmation settings");
                Preference pref = findPreference("cfrmStartStop");
                if (pref != null) {
                    interfaceCat.removePreference(pref);
                }
                pref = findPreference("cfrmTime");
                if (pref != null) {
                    interfaceCat.removePreference(pref);
                }
                pref = findPreference("cfrmOnplace");
                if (pref != null) {
                    interfaceCat.removePreference(pref);
                }
            }

            if (prefs.getBoolean("hideConnectionInfo", false)) {
                LogUtils.logDebug("PreferencesListFragment", "Hide connection settings");
                PreferenceScreen ps = findPreference("preferenceScreen");
                PreferenceCategory conn = findPreference("connection_cat");
                PreferenceCategory conn2 = findPreference("connection2_cat");
                // connection2_cat is removed only when the screen and connection_cat were both
                // found.
                if (ps != null && conn != null) {
                    ps.removePreference(conn);
                    if (conn2 != null) {
                        ps.removePreference(conn2);
                    }
                }
            }
        } catch (Exception e) {
            // A failure is logged and the screen keeps whatever removals already happened.
            LogUtils.logError("PreferencesListFragment", Objects.requireNonNull(e.getMessage()));
        }
    }

    /**
     * Walks only the top-level children; refreshPreference handles descent into categories.
     */
    protected void refreshAllPreferences() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        int count = preferenceScreen.getPreferenceCount();
        for (int i = 0; i < count; i++) {
            Preference preference = preferenceScreen.getPreference(i);
            refreshPreference(preference);
        }
    }

    /**
     * For the two server fields, a string resource named branding_main_server or
     * branding_reserv_server, looked up by name at runtime, replaces the user's input: setText
     * stores the branded value and returning false stops the typed value from being persisted.
     * When no such resource exists getIdentifier returns 0 and the typed value is accepted.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if (key.equals("mainServer") || key.equals("reservServer")) {
            String brandingResourceName = key.equals("mainServer") ? "branding_main_server" : "branding_reserv_server";
            int resId = getContext().getResources().getIdentifier(brandingResourceName, "string", getContext().getPackageName());
            if (resId != 0) {
                String mainServer = getContext().getString(resId);
                EditTextPreference editTextPreference = (EditTextPreference) preference;
                editTextPreference.setText((String) mainServer);
                return false;
            }
        }
        return true;
    }

    // Override for showing custom preferences dialog
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Recorded before dispatch so it is included in the saved instance state.
        currentKey = preference.getKey();

        if (preference.getKey().startsWith("sound:") || SoundPlayer.SOUND_KEYS.contains(currentKey)) {
            // Returning true stops the default click handling for sound entries.
            SoundPreferenceDialog.show(requireActivity().getSupportFragmentManager(), preference);
            return true;
        } else
            return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be set before super.onCreate, which calls onCreatePreferences and so
        // refreshAllPreferences; sound summaries read this field there.
        prefs = App.getDefaultPreferences();
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate because the preference screen exists only from then on.
        hideUnwantedSettings();

        Preference pref = findPreference("mainServer");
        if (pref != null) {
            pref.setOnPreferenceChangeListener(this);
        }

        pref = findPreference("reservServer");
        if (pref != null) {
            pref.setOnPreferenceChangeListener(this);
        }
        if (savedInstanceState == null)
            return;

        currentKey = savedInstanceState.getString("currentKey", null);
    }

    @Override
    public void onPause() {
        // Paired with registration in onResume, so no change events arrive while paused.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        hideUnwantedSettings();
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Picks up any values changed while the listener was unregistered.
        refreshAllPreferences();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("currentKey", currentKey);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        LogUtils.logDebug("PreferencesListFragment", "preference changed: " + key);

        // May be null when the key has no entry on this screen; updatePreferenceSummary ignores
        // that case.
        Preference pref = findPreference(key);
        updatePreferenceSummary(pref);

        // Changing the server, port, user or login clears stored server settings through
        // ServerSettings.resetSettings.
        if (key.equals("mainServer") || key.equals("mainPort")
                || key.equals("user") || key.equals("login")) {
            ServerSettings.resetSettings(requireContext());
        }

        // Writing null removes "user"; that removal fires this listener again with key "user",
        // which calls resetSettings a second time.
        if (key.equals("mainServer"))
            prefs.edit().putString("user", null).apply();

        if (key.equals("screen_orientation")
                || key.equals("theme")
                || key.equals("locale")
                || key.equals("keepKeyguardOff")
        ) {
            FragmentActivity activity = getActivity();
            // The relaunch needs BaseActivity.startIntentsFrom; in any other host the change is
            // only stored and its summary updated.
            if (activity instanceof BaseActivity) {

                Bundle bundle = new Bundle();
                // The changed key is passed as the scrollTo argument of the preferences
                // destination.
                bundle.putString("scrollTo", key);
                TaskStackBuilder request = new NavDeepLinkBuilder(requireContext())
                        .setGraph(R.navigation.main)
                        .setDestination(R.id.preferencesFragment)
                        .setArguments(bundle)
                        .createTaskStackBuilder();
                ((BaseActivity) activity).startIntentsFrom(request);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // When the parent is PreferencesFragment with a non-blank scrollTo, the list scrolls to
        // that key on each start.
        Fragment parent = getParentFragment();
        if (parent instanceof PreferencesFragment) {
            PreferencesFragment pf = (PreferencesFragment) parent;
            if (!AppUtils.isBlank(pf.scrollTo))
                scrollToPreference(pf.scrollTo);
        }
    }
}
