package su.zenlebex.client54_deliveio.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.util2.CryptoUtils;
import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.preferences.PreferencesFragment;
import su.zenlebex.client54_deliveio.foreground.not_authorized.PermissionsFragment;
import su.zenlebex.client54_deliveio.foreground.not_authorized.welcome.LoginFragment;

/** Connection setup from the login screen: by hand in the preferences, by a downloaded code, by a scanned QR code. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the stand-in's TLS is the JDK's own
public class SettingsImportTest {
    private static final String SETTINGS = "{\"server\":\"127.0.0.1\",\"port\":\"1050\",\"login\":\"driver\",\"password\":\"secret\"}";
    private final SharedPreferences prefs = App.getDefaultPreferences();
    private MainActivity activity;
    private LoginFragment login;

    @Before
    public void atLogin() {
        // The preferences screen stores its default theme the first time it opens, and a theme change recreates the
        // activity; the theme is set here as after that first opening.
        prefs.edit().putBoolean("privacyAccepted", true).putString("theme", "dark").commit();
        activity = Host.created();
        Host.navigate(activity, R.id.loginFragment);
        login = (LoginFragment) Host.current(activity);
    }

    private void assertImportedAndBackAtTheLoader() {
        LoaderFragment loader = (LoaderFragment) Host.current(activity);
        assertEquals("127.0.0.1", prefs.getString("mainServer", null));
        assertEquals("1050", prefs.getString("mainPort", null));
        assertEquals("driver", prefs.getString("login", null));
        assertEquals("secret", prefs.getString("password", null));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.settings_load_done), ShadowToast.getTextOfLatestToast());
        assertTrue(loader.isServerConfigured());
    }

    private void enterCode(String code) {
        login.requireView().findViewById(R.id.handleDownloadSettings).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void enteredByHandInThePreferences() {
        login.requireView().findViewById(R.id.handleManualSettings).performClick();
        PreferencesFragment preferences = (PreferencesFragment) Host.current(activity);
        PreferenceFragmentCompat list = (PreferenceFragmentCompat) preferences.getChildFragmentManager().findFragmentById(R.id.settings);
        String[][] typed = {{"mainServer", "127.0.0.1"}, {"mainPort", "1050"}, {"login", "driver"}, {"password", "secret"}};
        for (String[] entry : typed) {
            // as the preference's edit dialog does on OK
            EditTextPreference preference = list.findPreference(entry[0]);
            if (preference.callChangeListener(entry[1])) preference.setText(entry[1]);
        }
        assertEquals("127.0.0.1", prefs.getString("mainServer", null));
        assertEquals("secret", prefs.getString("password", null));
        // Back from here leads to the login screen again; at the next start the loader passes the settings gate.
        MainActivity next = Host.created();
        ((LoaderFragment) Host.current(next)).navigateToNextScreen();
        assertTrue("configured: the loader asks for permissions next", Host.current(next) instanceof PermissionsFragment);
    }

    @Test
    public void downloadedCodeImported() throws Exception {
        try (HttpsStandIn config = new HttpsStandIn()) {
            // the config server answers a code in one line
            config.bodies.put("config.example/abc12", CryptoUtils.getCipherHolder().encryptString(SETTINGS).replace("\n", ""));
            enterCode("ABC12");
            Host.waitFor(() -> Host.current(activity) instanceof LoaderFragment, 10000);
            assertEquals("config.example/abc12", config.requests.get(0));
            assertImportedAndBackAtTheLoader();
        }
    }

    @Test
    public void unknownCodeReported() throws Exception {
        try (HttpsStandIn config = new HttpsStandIn()) {
            enterCode("nope");
            Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.settings_load_error), ShadowToast.getTextOfLatestToast());
            assertEquals("config.example/nope", config.requests.get(0));
            assertTrue(Host.current(activity) instanceof LoginFragment);
        }
    }

    @Test
    public void codeThatIsNoSettingsReportedAndNothingKept() throws Exception {
        try (HttpsStandIn config = new HttpsStandIn()) {
            config.bodies.put("config.example/x", CryptoUtils.getCipherHolder().encryptString("{\"server\":\"127.0.0.1\"}").replace("\n", ""));
            enterCode("x");
            Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.settings_decode_error), ShadowToast.getTextOfLatestToast());
            assertFalse(prefs.contains("mainServer"));
            assertTrue(Host.current(activity) instanceof PreferencesFragment);
        }
    }

    @Test
    public void scannedQrCodeImported() throws Exception {
        login.requireView().findViewById(R.id.handleScanSettings).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("data", CryptoUtils.getCipherHolder().encryptString(SETTINGS)));
        assertImportedAndBackAtTheLoader();
    }
}
