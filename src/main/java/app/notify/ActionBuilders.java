/*
 * Creates a platform notification action builder from an icon, a title and a pending intent; the
 * Icon-based constructor exists only from API 23.
 */
package app.notify;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.annotation.RequiresApi;

public abstract class ActionBuilders {
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static Notification.Action.Builder newAction(Icon icon, CharSequence title, PendingIntent pendingIntent) {
        return new Notification.Action.Builder(icon, title, pendingIntent);
    }
}
