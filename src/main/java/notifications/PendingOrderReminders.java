package notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.notify.NotificationHelper;
import su.zenlebex.client54_deliveio.model.Order;

/**
 * The notification of an order waiting for the driver's answer (an offer, or a pre-order to
 * confirm). It lasts until the answer's deadline and opens the app.
 */
public abstract class PendingOrderReminders {
    static final String GROUP = "3";

    public static void schedule(Context context, Order order, long endTimestamp, int type) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NotificationCompat.Builder builder = NotificationHelper.newChannelBuilder(context,
                type == 2 ? "IMPORTANT.PRE_ORDER" : "INCOMING_ORDERS")
                .setContentTitle(order.getStatusText(context))
                .setContentText(order.getDescription(context))
                .setAutoCancel(true)
                .setTimeoutAfter(Math.max(1, endTimestamp - System.currentTimeMillis()))
                .setContentIntent(PendingIntent.getActivity(context, order.getId(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        try {
            NotificationManagerCompat.from(context).notify(NotificationHelper.getNotificationId(GROUP, order.getId()), builder.build());
        } catch (SecurityException e) {
            // no permission to post notifications
        }
    }

    public static void cancel(Context context, Integer orderId) {
        NotificationManagerCompat.from(context).cancel(NotificationHelper.getNotificationId(GROUP, orderId));
    }
}
