package su.zenlebex.client54_deliveio.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.not_authorized.OverlayPermissionFragment;
import su.zenlebex.client54_deliveio.foreground.not_authorized.PermissionsFragment;
import su.zenlebex.client54_deliveio.foreground.not_authorized.PrivacyFragment;
import su.zenlebex.client54_deliveio.foreground.not_authorized.welcome.WelcomeFragment;

/** The start: the signature check, then the loader's gates (privacy, settings, permissions, overlay). */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = App.getDefaultPreferences();

    private void configured() {
        prefs.edit().putBoolean("privacyAccepted", true).putString("mainServer", "127.0.0.1").putString("mainPort", "1050")
                .putString("login", "driver").putString("password", "secret").commit();
    }

    @Test
    public void unsignedBuildShowsItsMessageAndCloses() throws Exception {
        Host.lockKeyguard();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitFor(activity::isFinishing, 10000);
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.packageinfo_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privacyPolicyShownAndAcceptanceKept() throws Exception {
        MainActivity activity = Host.created();
        LoaderFragment loader = (LoaderFragment) Host.current(activity);
        loader.navigateToNextScreen();
        PrivacyFragment privacy = (PrivacyFragment) Host.current(activity);
        TextView text = privacy.requireView().findViewById(R.id.privacyText);
        Host.waitFor(() -> text.getText().toString().contains("Privacy policy"), 5000);
        assertTrue(text.getText().toString().contains("Privacy policy"));

        Button accept = privacy.requireView().findViewById(R.id.handlePrivacyAccepted);
        CheckBox agree = privacy.requireView().findViewById(R.id.handlePrivacyChecked);
        assertFalse(accept.isEnabled());
        agree.performClick();
        assertTrue(accept.isEnabled());
        accept.performClick();
        assertTrue(prefs.getBoolean("privacyAccepted", false));
        assertTrue(Host.current(activity) instanceof LoaderFragment);

        // accepted: the loader moves on to the connection setup
        loader.navigateToNextScreen();
        assertTrue(Host.current(activity) instanceof WelcomeFragment);
    }

    @Test
    public void privacyRejectedClosesTheApp() {
        MainActivity activity = Host.created();
        ((LoaderFragment) Host.current(activity)).navigateToNextScreen();
        Host.current(activity).requireView().findViewById(R.id.handlePrivacyRejected).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(prefs.getBoolean("privacyAccepted", false));
    }

    @Test
    public void permissionsAskedInTurnAndARefusalCloses() {
        configured();
        MainActivity activity = Host.created();
        ((LoaderFragment) Host.current(activity)).navigateToNextScreen();
        PermissionsFragment permissions = (PermissionsFragment) Host.current(activity);
        TextView title = permissions.requireView().findViewById(R.id.permissionLocationTitle);
        assertEquals(app.getString(R.string.permission_precise_location), title.getText().toString());

        permissions.requireView().findViewById(R.id.okButton).performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[]{-1, -1});
        Host.current(activity);
        assertEquals(app.getString(R.string.insufficient_permissions), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void overlayAskedOnceGrantedPermissionsAndItsRefusalKept() {
        configured();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = Host.created();
        LoaderFragment loader = (LoaderFragment) Host.current(activity);
        loader.navigateToNextScreen();
        OverlayPermissionFragment overlay = (OverlayPermissionFragment) Host.current(activity);
        overlay.requireView().findViewById(R.id.cancelButton).performClick();
        assertTrue(prefs.getBoolean("overlay_do_not_ask", false));
        assertTrue(Host.current(activity) instanceof LoaderFragment);
    }
}
