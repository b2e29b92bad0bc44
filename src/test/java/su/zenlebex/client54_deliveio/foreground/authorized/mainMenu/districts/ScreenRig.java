package su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.districts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import app.skat.net.TestServer;
import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseActivity;
import su.zenlebex.client54_deliveio.service.SkatService;

/**
 * The started service (connected to a dispatch server on this machine when one is asked for) and an
 * activity that hosts the panel navigation graph and binds the service as the app's activities do.
 */
public class ScreenRig implements AutoCloseable {
    public static class Host extends BaseActivity {
        NavHostFragment nav;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            DrawerLayout drawer = new DrawerLayout(this);
            drawer.setId(R.id.window);
            FrameLayout content = new FrameLayout(this);
            content.setId(View.generateViewId());
            drawer.addView(content);
            drawer.addView(new View(this), new DrawerLayout.LayoutParams(200, -1, Gravity.START));
            setContentView(drawer);
            nav = NavHostFragment.create(R.xml.panel);
            getSupportFragmentManager().beginTransaction().add(content.getId(), nav).setPrimaryNavigationFragment(nav).commitNow();
            bindToService();
        }
    }

    public final TestServer server;
    public final ServiceController<SkatService> controller;
    public final SkatService service;
    public ActivityController<Host> activity;

    /** Stores the preferences (pairs of key and String or Boolean value) and starts the service; with a server it logs in. */
    public ScreenRig(boolean withServer, Object... prefs) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = withServer ? new TestServer() : null;
        SharedPreferences.Editor editor = App.getPreferences(app).edit();
        if (withServer) {
            editor.putString("mainServer", "127.0.0.1")
                    .putString("mainPort", String.valueOf(server.port()))
                    .putString("login", "driver7")
                    .putString("password", "secret");
        }
        for (int i = 0; i < prefs.length; i += 2) {
            if (prefs[i + 1] instanceof Boolean) {
                editor.putBoolean((String) prefs[i], (Boolean) prefs[i + 1]);
            } else {
                editor.putString((String) prefs[i], (String) prefs[i + 1]);
            }
        }
        editor.commit();
        controller = Robolectric.buildService(SkatService.class).create().startCommand(0, 1);
        service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SkatService.class),
                service.onBind(new Intent(app, SkatService.class)));
        if (withServer) {
            server.await("$LGN;");
            server.send("$SID;s-1");
        }
    }

    /** Opens the host on the main menu, bound to the service. */
    public Host open() {
        activity = Robolectric.buildActivity(Host.class).setup();
        idle();
        return activity.get();
    }

    /** Answers the regions list (this many) as the server does and opens the districts screen once its grid shows them. */
    public DistrictsFragment openDistricts(String regions, int count) throws Exception {
        server.await("$GETRGNS");
        server.send("$RGNSLST;" + regions);
        waitFor("the regions", () -> {
            synchronized (service.regionMap) {
                return service.regionMap.size() == count;
            }
        });
        open();
        nav().navigate(R.id.action_mainMenuFragment_to_districtsFragment);
        DistrictsFragment screen = (DistrictsFragment) screen();
        GridView grid = screen.requireView().findViewById(R.id.regionsGrid);
        waitFor("the grid", () -> grid.getAdapter().getCount() == count);
        return screen;
    }

    public NavController nav() {
        return activity.get().nav.getNavController();
    }

    /** The screen the panel graph shows. */
    public Fragment screen() {
        idle();
        return activity.get().nav.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work is done on the connection's threads). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The lines the app sent up to the next one that starts with the prefix, that one last. */
    public List<String> linesUntil(String prefix) throws InterruptedException {
        List<String> lines = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        for (String line; (line = server.received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            lines.add(line);
            if (line.startsWith(prefix)) {
                return lines;
            }
            idle();
        }
        throw new AssertionError("no line " + prefix + " after " + lines);
    }

    @Override
    public void close() throws Exception {
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        controller.destroy();
        if (server != null) {
            server.close();
        }
    }
}
