package notify;

import android.content.Context;

import notifications.PendingOrderReminders;

/**
 * Takes an order's notification away once the order no longer waits for the driver.
 */
public abstract class OrderNotifier {
    public static void dismiss(Context context, int orderId) {
        PendingOrderReminders.cancel(context, orderId);
    }

    public static void cancelOrderNotification(Context context, int orderId) {
        PendingOrderReminders.cancel(context, orderId);
    }
}
