package su.zenlebex.client54_deliveio.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.notify.NotificationHelper;
import su.zenlebex.client54_deliveio.R;

/**
 * The notification of a pre-order changed on the server (push type "3"). It opens the app and
 * replaces the earlier one of the same order.
 */
public abstract class ReservationNotifier {
    static final String GROUP = "3";

    public static void show(Context context, int orderId, String text) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NotificationCompat.Builder builder = NotificationHelper.newChannelBuilder(context, "IMPORTANT.PRE_ORDER")
                .setContentTitle(context.getString(R.string.order_status_reserved))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, orderId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        try {
            NotificationManagerCompat.from(context).notify(NotificationHelper.getNotificationId(GROUP, orderId), builder.build());
        } catch (SecurityException e) {
            // no permission to post notifications
        }
    }
}
