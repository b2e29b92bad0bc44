package su.zenlebex.client54_deliveio.foreground.authorized;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import app.skat.net.TestServer;
import app.util2.CrashReports;
import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.MainActivity;
import su.zenlebex.client54_deliveio.service.SkatService;

/**
 * MainActivity behind its signature check (created and started, its fragments resumed, never the
 * activity's own onResume), bound to the real SkatService, which talks to a TestServer on 127.0.0.1.
 */
public abstract class PanelFixture {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected TestServer server;
    protected ServiceController<SkatService> serviceController;
    protected SkatService service;
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        CrashReports.initCrashReporting(app);
        server = new TestServer();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_PHONE_STATE);
        App.getDefaultPreferences().edit().putBoolean("privacyAccepted", true).putBoolean("overlay_do_not_ask", true)
                // as a driver has them once the settings screen has stored its defaults (a change recreates the activity)
                .putBoolean("keepKeyguardOff", false).putString("theme", "dark").putString("screen_orientation", "auto")
                .putString("mainServer", "127.0.0.1").putString("mainPort", String.valueOf(server.port()))
                .putString("login", "driver").putString("password", "secret").commit();
        serviceController = Robolectric.buildService(SkatService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SkatService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.create().start().postResume().visible().get();
        idle();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** The service starts, logs in, and the server answers with a session and the first balance. */
    protected StatusPanelFragment login() throws Exception {
        serviceController.startCommand(0, 1);
        server.await("$LGN;driver;secret");
        server.send("$SID;abc");
        server.send("$BLNC;125.5");
        waitFor(() -> outer() instanceof StatusPanelFragment);
        return (StatusPanelFragment) outer();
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

    protected Fragment outer() {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navHostFragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The screen inside the panel. */
    protected Fragment inner() {
        return activity.getCurrentPanelFragment();
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected static List<String> keys(MainMenuBaseAdapter adapter) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            keys.add(((MainMenuBaseAdapter.MenuItem) adapter.getItem(i)).key);
        }
        return keys;
    }

    /** Clicks the item of the current menu screen with this key. */
    protected void choose(String key) {
        Fragment menu = inner();
        GridView grid = menu.getView().findViewById(R.id.mainMenuGrid);
        int position = keys((MainMenuBaseAdapter) grid.getAdapter()).indexOf(key);
        assertTrue(key, position >= 0);
        grid.performItemClick(null, position, position);
        idle();
    }

    /** Sends the rates ($RTS with this many), chooses the taximeter on the main menu and gives the list of rates it offers. */
    protected ListView rateChoice(String rates, int count) throws Exception {
        server.send(rates);
        waitFor(() -> service.taximeter.getRates().size() == count);
        MainMenuFragment menu = (MainMenuFragment) inner();
        choose("taxometr");
        RateChooseDialogFragment choice = (RateChooseDialogFragment) menu.getChildFragmentManager()
                .findFragmentByTag("RateChooseDialogFragment");
        assertNotNull(choice);
        return choice.getView().findViewById(R.id.ratesList);
    }

    protected void click(int id) {
        View v = view(id);
        v.performClick();
        idle();
    }
}
