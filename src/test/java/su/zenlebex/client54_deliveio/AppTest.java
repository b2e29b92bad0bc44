package su.zenlebex.client54_deliveio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void notificationSoundUriBecomesDefaultOnce() {
        SharedPreferences prefs = App.getDefaultPreferences();
        String uri = "content://settings/system/notification_sound";
        prefs.edit().putInt("lastMigration", 0).putString("orderSound", uri).putString("foSound", "content://x").apply();
        app.migrateSettings(prefs);
        assertEquals("default", prefs.getString("orderSound", null));
        assertEquals("content://x", prefs.getString("foSound", null));
        assertEquals(1, prefs.getInt("lastMigration", 0));

        prefs.edit().putString("orderSound", uri).apply();
        app.migrateSettings(prefs);
        assertEquals(uri, prefs.getString("orderSound", null));
    }

    @Test
    public void legacyPreferencesCopiedOnceBooleansAndStringsOnly() {
        SharedPreferences legacy = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue("onCreate ran the copy", legacy.getBoolean("migrated", false));
        legacy.edit().putBoolean("migrated", false).putString("login", "driver").putBoolean("sound", true)
                .putInt("port", 7000).apply();
        App.getDefaultPreferences().edit().putString("stale", "x").apply();

        app.migrateLegacyPreferences();
        SharedPreferences prefs = App.getDefaultPreferences();
        assertEquals("driver", prefs.getString("login", null));
        assertTrue(prefs.getBoolean("sound", false));
        assertFalse(prefs.contains("port"));
        assertFalse(prefs.contains("stale"));

        legacy.edit().putString("login", "other").apply();
        app.migrateLegacyPreferences();
        assertEquals("driver", App.getDefaultPreferences().getString("login", null));
    }
}
