/*
 * Logging helpers that write each message to Android logcat and also to Crashlytics. Plain
 * messages become Crashlytics log lines prefixed with a level letter and the tag, and throwables
 * are recorded as non-fatal exceptions. Every Crashlytics call is wrapped to ignore
 * IllegalStateException, so the logcat output stays even when Crashlytics cannot be reached.
 */
package app.util2;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

public abstract class LogUtils {
    @SuppressWarnings("unused")
    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
        try {
            // Locale.US keeps formatting the same in any app language; tag Net and message timeout
            // become "[D/Net] timeout".
            FirebaseCrashlytics.getInstance().log(String.format(Locale.US, "[D/%s] %s", tag, message));
        } catch (IllegalStateException ignore) {}
    }
    @SuppressWarnings("unused")
    public static void logError(String tag, String message) {
        Log.e(tag, message);
        try {
            FirebaseCrashlytics.getInstance().log(String.format(Locale.US, "[E/%s] %s", tag, message));
        } catch (IllegalStateException ignore) {}
    }

    @SuppressWarnings("unused")
    public static void logErrorWithThrowable(String tag, String message, Throwable tr) {
        Log.e(tag, message, tr);
        try {
            // This message goes to Crashlytics without the level and tag prefix, followed by the
            // throwable as a recorded exception.
            FirebaseCrashlytics.getInstance().log(message);
            FirebaseCrashlytics.getInstance().recordException(tr);
        } catch (IllegalStateException ignore) {}
    }

    @SuppressWarnings("unused")
    public static void logException(String tag, Throwable tr) {
        // Logcat gets only the throwable's toString, no stack trace; Crashlytics still records the
        // full exception.
        Log.e(tag, tr.toString());
        try {
            FirebaseCrashlytics.getInstance().recordException(tr);
        } catch (IllegalStateException ignore) {}
    }
    @SuppressWarnings("unused")
    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
        try {
            FirebaseCrashlytics.getInstance().log(String.format(Locale.US, "[I/%s] %s", tag, message));
        } catch (IllegalStateException ignore) {}
    }
    @SuppressWarnings("unused")
    public static void logVerbose(String tag, String message) {
        Log.v(tag, message);
        try {
            FirebaseCrashlytics.getInstance().log(String.format(Locale.US, "[V/%s] %s", tag, message));
        } catch (IllegalStateException ignore) {}
    }
    @SuppressWarnings("unused")
    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
        try {
            FirebaseCrashlytics.getInstance().log(String.format(Locale.US, "[W/%s] %s", tag, message));
        } catch (IllegalStateException ignore) {}
    }
}
