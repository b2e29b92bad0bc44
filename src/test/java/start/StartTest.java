package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.foreground.MainActivity;

/**
 * The program's start, as the host runs it: the Application, then MainActivity resumed, with the dispatch stand-in
 * (stubs/dispatch-server) running on a 127.0.0.1 port that the settings point at. Prints what the screen shows and
 * saves a picture of it to target/start-screen.png. Not in the default run: {@code mvn -B test -Dtest=StartTest}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    private Process dispatch;

    @After
    public void stopDispatch() {
        if (dispatch != null) dispatch.destroy();
    }

    /** Starts the stand-in on a free port and echoes what it prints; returns the port. */
    private int startDispatch() throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        dispatch = new ProcessBuilder(java, "stubs/dispatch-server/DispatchServer.java", "0", "driver", "secret",
                "stubs/dispatch-server/data").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(dispatch.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        System.out.println("[dispatch] " + first);
        Thread echo = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) System.out.println("[dispatch] " + line);
            } catch (Exception ignored) {
            }
        });
        echo.setDaemon(true);
        echo.start();
        return Integer.parseInt(first.substring(first.lastIndexOf(':') + 1).trim());
    }

    private static void collectText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText().toString().replace("\n", "\n  ")).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectText(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void waitFor(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void start() throws Exception {
        int port = startDispatch();
        App.getDefaultPreferences().edit().putString("mainServer", "127.0.0.1").putString("mainPort", String.valueOf(port))
                .putString("login", "driver").putString("password", "secret").commit();

        // Robolectric's keyguard answers a dismiss request on an unlocked screen through the callback, which the
        // app leaves null (allowed on a device); a locked screen keeps the request.
        shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE))
                .setKeyguardLocked(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        // The screen is drawn once its text has loaded (the privacy policy is rendered on a thread).
        waitFor(() -> {
            StringBuilder text = new StringBuilder();
            collectText(decor, text);
            return text.length() > 400;
        }, 5000);

        StringBuilder text = new StringBuilder();
        collectText(decor, text);
        System.out.println("Screen (" + activity.getSupportFragmentManager().getPrimaryNavigationFragment()
                .getChildFragmentManager().getPrimaryNavigationFragment().getClass().getSimpleName() + "):\n" + text);

        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream file = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("Picture: " + png.getAbsolutePath());

        // The signature check runs on its own thread on resume; on this unsigned build it closes the app.
        waitFor(activity::isFinishing, 10000);
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("MainActivity finishing: " + activity.isFinishing());
    }
}
