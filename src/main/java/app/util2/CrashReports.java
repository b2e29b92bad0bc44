/*
 * Feeds Firebase Crashlytics with context for later reports. initCrashReporting sets up the
 * Firebase app, then copies the package name and several stored preferences (locale, main and
 * reserve server and port, login) into Crashlytics custom keys, so later reports carry them.
 * reportUserMessage stores a user-supplied message as a custom key, records a synthetic non-fatal
 * exception, and asks for queued reports to be sent. Both rely on the default Firebase app that
 * initCrashReporting creates.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import su.zenlebex.client54_deliveio.App;

public abstract class CrashReports {
    public static void reportUserMessage(String message) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("userReportMessage", message);
        // The exception only carries the report; the userReportMessage key set just above goes
        // with it.
        Exception e = new Exception("User Report");
        crashlytics.recordException(e);
        // Asks Crashlytics to send any reports still queued on the device, this one included.
        crashlytics.sendUnsentReports();
    }

    public static void initCrashReporting(Context context) {
        // Any failure in Firebase setup or in reading preferences is swallowed, so startup goes on
        // without the extra keys.
        try {
            FirebaseApp.initializeApp(context);
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("packageName", context.getPackageName());

            SharedPreferences prefs = App.getPreferences(context);
            // Locale falls back to the language LocaleUtils picks when no value is stored; the
            // other values fall back to an empty string.
            String locale      = prefs.getString("locale", LocaleUtils.getSupportedLanguage(context));
            String mainServer  = prefs.getString("mainServer", "");
            String mainPort    = prefs.getString("mainPort", "");
            String altServer   = prefs.getString("reservServer", "");
            String altPort     = prefs.getString("reservPort", "");
            String login       = prefs.getString("login", "");

            if (locale     != null) crashlytics.setCustomKey("locale", locale);
            if (mainServer != null) crashlytics.setCustomKey("server", mainServer);
            if (mainPort   != null) crashlytics.setCustomKey("port", mainPort);
            if (altServer  != null) crashlytics.setCustomKey("server2", altServer);
            if (altPort    != null) crashlytics.setCustomKey("port2", altPort);
            if (login      != null) crashlytics.setCustomKey("login", login);
        } catch (Exception ignored){
        }
    }
}
