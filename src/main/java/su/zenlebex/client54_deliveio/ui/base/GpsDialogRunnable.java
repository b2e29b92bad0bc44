/*
 * Shows the enable-GPS dialog on the main thread and swallows any exception that showing it
 * throws.
 */
package su.zenlebex.client54_deliveio.ui.base;

class GpsDialogRunnable implements Runnable {

    final StatusCallback callback;

    GpsDialogRunnable(StatusCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {

        try {
            callback.activity.showEnableGpsDialog();
        } catch (Exception ignored) {
        }
    }
}
