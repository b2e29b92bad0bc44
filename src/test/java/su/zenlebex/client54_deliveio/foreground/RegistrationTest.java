package su.zenlebex.client54_deliveio.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import app.util2.CryptoUtils;
import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.not_authorized.PermissionsFragment;
import su.zenlebex.client54_deliveio.foreground.not_authorized.welcome.DriverFormFragment;
import su.zenlebex.client54_deliveio.foreground.not_authorized.welcome.RegisterFragment;

/**
 * Registration of a new driver: the branding string names the form's host (register.example), reached through the
 * https stand-in. MainActivity's fragments are resumed (never the activity's own onResume, which runs the signature
 * check), so the loader routes a driver with no connection settings through the welcome screen to the register screen.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the stand-in's TLS is the JDK's own
public class RegistrationTest {
    private static final String SETTINGS = "{\"server\":\"127.0.0.1\",\"port\":\"1050\",\"login\":\"driver\",\"password\":\"secret\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = App.getDefaultPreferences();

    @Before
    public void noSettingsYet() {
        prefs.edit().putBoolean("privacyAccepted", true).putString("theme", "dark").commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device42");
    }

    private MainActivity resumedFragments() {
        Host.lockKeyguard();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().postResume().visible().get();
        Host.current(activity);
        return activity;
    }

    @Test
    public void statusCheckRelabelsTheButton() throws Exception {
        try (HttpsStandIn register = new HttpsStandIn()) {
            register.bodies.put("register.example/status?uid=device42", "{\"status\":\"consideration\"}");
            MainActivity activity = resumedFragments();
            RegisterFragment screen = (RegisterFragment) Host.current(activity);
            Button button = screen.requireView().findViewById(R.id.handleRegister);
            Host.waitFor(() -> button.getText().equals(app.getString(R.string.driver_form_status)), 10000);
            assertEquals(app.getString(R.string.driver_form_status), button.getText().toString());
            assertTrue(register.requests.contains("register.example/status?uid=device42"));
        }
    }

    @Test
    public void driverFormOpensAndItsSettingsReachThePreferences() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = resumedFragments();
        // The register button opens the form once the push token arrives; there are no Play services here to give
        // one, so the form is opened as the button's listener then does.
        Bundle args = new Bundle();
        args.putString("registrationId", "push token");
        Host.navHost(activity).getNavController().navigate(R.id.action_registerFragment_to_driverFormFragment, args);
        DriverFormFragment form = (DriverFormFragment) Host.current(activity);
        WebView browser = form.requireView().findViewById(R.id.browser_driver_form);
        assertEquals("https://register.example?registrationId=push+token#device42", shadowOf(browser).getLastLoadedUrl());

        // the page calls window.Android.applySettings on the bridge's thread
        DriverFormFragment.JsBridge page = (DriverFormFragment.JsBridge) shadowOf(browser).getJavascriptInterface("Android");
        String settings = CryptoUtils.getCipherHolder().encryptString(SETTINGS);
        Thread bridge = new Thread(() -> page.applySettings(settings));
        bridge.start();
        bridge.join();
        Host.current(activity);
        assertEquals("127.0.0.1", prefs.getString("mainServer", null));
        assertEquals("1050", prefs.getString("mainPort", null));
        assertEquals("driver", prefs.getString("login", null));
        assertEquals("secret", prefs.getString("password", null));
        // configured: the loader moves on to the permissions
        assertTrue(Host.current(activity) instanceof PermissionsFragment);
    }
}
