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
import su.zenlebex.client54_deliveio.foreground.authorized.PanelFixture;
import su.zenlebex.client54_deliveio.service.SkatService;

/**
 * MainActivity behind its signature check (created and started, its fragments resumed, never the
 * activity's own onResume), bound to the real SkatService, which logs in to a TestServer on 127.0.0.1;
 * screens are opened in the status panel as its menus open them.
 */
public abstract class ScreenFixture extends PanelFixture {
    @Before
    public void logIn() throws Exception {
        login();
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

    /** Opens a screen of the panel's graph and returns it. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T open(int destination, Bundle args) {
        NavHostFragment.findNavController(activity.getCurrentPanelFragment()).navigate(destination, args);
        idle();
        return (T) activity.getCurrentPanelFragment();
    }
}
