/*
 * Passes a service index to the top panel's setIndex on the main thread, separate from the counter
 * path.
 */
package su.zenlebex.client54_deliveio.ui.base;

class TopPanelCounterRunnable implements Runnable {

    final StatusCallback callback;
    final int count;

    TopPanelCounterRunnable(StatusCallback callback, int value) {
        this.callback = callback;
        this.count = value;
    }

    @Override
    public void run() {
        callback.activity.topStatusPanel.setIndex(count);
    }
}
