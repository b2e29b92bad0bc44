package su.zenlebex.client54_deliveio.foreground.authorized.mainMenu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.skat.net.TestServer;
import app.util2.CrashReports;
import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.foreground.MainActivity;
import su.zenlebex.client54_deliveio.foreground.authorized.StatusPanelFragment;
import su.zenlebex.client54_deliveio.service.SkatService;

/**
 * MainActivity behind its signature check (created and started, its fragments resumed, never the
 * activity's own onResume), bound to the real SkatService, which logs in to a TestServer on 127.0.0.1;
 * screens are opened in the status panel as its menus open them.
 */
public abstract class ScreenFixture {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected TestServer server;
    protected ServiceController<SkatService> serviceController;
    protected SkatService service;
    protected MainActivity activity;

    @Before
    public void setUp() throws Exception {
        CrashReports.initCrashReporting(app);
        server = new TestServer();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_PHONE_STATE);
        App.getDefaultPreferences().edit().putBoolean("privacyAccepted", true).putBoolean("overlay_do_not_ask", true)
                .putBoolean("keepKeyguardOff", false).putString("theme", "dark").putString("screen_orientation", "auto")
                .putString("mainServer", "127.0.0.1").putString("mainPort", String.valueOf(server.port()))
                .putString("login", "driver").putString("password", "secret").commit();
        serviceController = Robolectric.buildService(SkatService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SkatService.class), service.onBind(null));
        activity = Robolectric.buildActivity(MainActivity.class).create().start().postResume().visible().get();
        idle();
        serviceController.startCommand(0, 1);
        server.await("$LGN;driver;secret");
        server.send("$SID;abc");
        server.send("$BLNC;125.5");
        waitFor(() -> outer() instanceof StatusPanelFragment);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work done on the connection's threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The next raw command line ("$;number;NAME;data") of that name the app sent. */
    protected String awaitRaw(String command) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            String line = server.received.poll(100, TimeUnit.MILLISECONDS);
            if (line != null && line.startsWith("$;") && line.contains(";" + command + ";")) {
                return line;
            }
        }
        throw new AssertionError("no line " + command);
    }

    protected Fragment outer() {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().getPrimaryNavigationFragment();
        return host == null ? null : host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Opens a screen of the panel's graph and returns it. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T open(int destination, Bundle args) {
        NavHostFragment.findNavController(activity.getCurrentPanelFragment()).navigate(destination, args);
        idle();
        return (T) activity.getCurrentPanelFragment();
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }
}
