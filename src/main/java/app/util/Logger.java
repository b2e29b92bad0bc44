/*
 * A single shared logger that runs LogGuard.check before every write. It prints to logcat only
 * when DebugFlags reports debugging enabled, and that flag is set to false. Each level method logs
 * the message and then, if a throwable is given, logs its stack trace as a second entry at the
 * same priority. The static overloads take an extra mask and an ignored object, and they forward
 * to the instance method of the same level.
 */
package app.util;

import android.util.Log;

import app.log.LogGuard;

public final class Logger {

    public static final Logger INSTANCE = new Logger();

    private Logger() {
    }

    /**
     * The guard check runs even when nothing is printed, so it happens on every logging call
     * regardless of the debug flag.
     */
    private void log(int priority, String tag, String message) {
        LogGuard.check();
        if (DebugFlags.isDebugEnabled()) {
            Log.println(priority, tag, message);
        }
    }

    /**
     * A null throwable produces a single entry. A non-null one adds its full stack trace as a
     * separate entry.
     */
    public final void debug(String tag, String message, Throwable throwable) {
        log(Log.DEBUG, tag, message);
        if (throwable == null) {
            return;
        }
        String trace = Log.getStackTraceString(throwable);
        log(Log.DEBUG, tag, trace);
    }

    public final void info(String tag, String message, Throwable throwable) {
        log(Log.INFO, tag, message);
        if (throwable == null) {
            return;
        }
        String trace = Log.getStackTraceString(throwable);
        log(Log.INFO, tag, trace);
    }

    public final void warn(String tag, String message, Throwable throwable) {
        log(Log.WARN, tag, message);
        if (throwable == null) {
            return;
        }
        String trace = Log.getStackTraceString(throwable);
        log(Log.WARN, tag, trace);
    }

    public final void error(String tag, String message, Throwable throwable) {
        log(Log.ERROR, tag, message);
        if (throwable == null) {
            return;
        }
        String trace = Log.getStackTraceString(throwable);
        log(Log.ERROR, tag, trace);
    }

    public final void reportThrowable(Throwable throwable) {
        LogGuard.check();
    }

    // Bit 4 of the mask means the throwable argument was left out.
    public static void debug(Logger logger, String tag, String message, Throwable throwable, int mask, Object unused) {
        // With mask 5, 5 & 4 is 4, so the throwable is dropped. With mask 3, 3 & 4 is 0, so it is
        // kept.
        logger.debug(tag, message, (mask & 4) != 0 ? null : throwable);
    }

    public static void info(Logger logger, String tag, String message, Throwable throwable, int mask, Object unused) {
        logger.info(tag, message, (mask & 4) != 0 ? null : throwable);
    }

    public static void warn(Logger logger, String tag, String message, Throwable throwable, int mask, Object unused) {
        logger.warn(tag, message, (mask & 4) != 0 ? null : throwable);
    }

    public static void error(Logger logger, String tag, String message, Throwable throwable, int mask, Object unused) {
        logger.error(tag, message, (mask & 4) != 0 ? null : throwable);
    }
}
