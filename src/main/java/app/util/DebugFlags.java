/*
 * Exposes a debug switch that a static initializer sets to false.
 */
package app.util;

abstract class DebugFlags {

    private static final boolean debugEnabled;

    public static final boolean isDebugEnabled() {
        return debugEnabled;
    }

    static {
        debugEnabled = false;
    }
}
