/*
 * Creates a platform notification builder bound to a notification channel id, a constructor that
 * requires API 26.
 */
package app.notify;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

public abstract class NotificationBuilders {
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static Notification.Builder newBuilder(Context ctx, String channelId) {
        return new Notification.Builder(ctx, channelId);
    }
}
