package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import su.zenlebex.client54_deliveio.App;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {
    @Test
    public void encryptedPasswordRoundTrips() throws Exception {
        CryptoUtils.CipherHolder holder = CryptoUtils.getCipherHolder();
        String secret = holder.encryptString("pass word");
        assertNotEquals(secret, holder.encryptString("pass word"));
        assertEquals("pass word", holder.decryptString(secret));

        SharedPreferences prefs = App.getDefaultPreferences();
        prefs.edit().putString("password", secret).putBoolean("useHashPassword", true).apply();
        assertEquals("pass word", CryptoUtils.getStoredPassword(prefs));
        prefs.edit().putBoolean("useHashPassword", false).apply();
        assertEquals(secret, CryptoUtils.getStoredPassword(prefs));
    }
}
