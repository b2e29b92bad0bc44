/*
 * Forwards a service-reported order count to the activity's onOrdersCountChanged hook on the main
 * thread.
 */
package su.zenlebex.client54_deliveio.ui.base;

class OrdersCountRunnable implements Runnable {

    final StatusCallback callback;
    final int count;

    OrdersCountRunnable(StatusCallback callback, int value) {
        this.callback = callback;
        this.count = value;
    }

    @Override
    public void run() {
        callback.activity.onOrdersCountChanged(count);
    }
}
