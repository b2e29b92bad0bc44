package su.zenlebex.client54_deliveio.foreground;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * MainActivity as the program starts it, created and started but not resumed: the resume runs the APK signature
 * check, which closes this unsigned build. The screens' own routing is then driven through their calls.
 */
final class Host {
    private Host() {
    }

    static void lockKeyguard() {
        // Robolectric's keyguard answers a dismiss request on an unlocked screen through the callback, which the app
        // leaves null (allowed on a device); a locked screen keeps the request.
        shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE))
                .setKeyguardLocked(true);
    }

    static MainActivity created() {
        lockKeyguard();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static NavHostFragment navHost(MainActivity activity) {
        return (NavHostFragment) activity.getSupportFragmentManager().getPrimaryNavigationFragment();
    }

    static Fragment current(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return navHost(activity).getChildFragmentManager().getPrimaryNavigationFragment();
    }

    static void navigate(MainActivity activity, int destination) {
        navHost(activity).getNavController().navigate(destination);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done, at most millis, for work done on other threads. */
    static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
