package util;

import java.util.Date;

/**
 * Conversions between the server's timestamps and the device's. Both count milliseconds of the
 * same clock, so they pass the value on unchanged.
 */
public abstract class DateUtils {
    public static long toLocalTimestamp(long serverMillis) {
        return serverMillis;
    }

    public static long toServerTimestamp(long localMillis) {
        return localMillis;
    }

    public static Date now() {
        return new Date();
    }
}
