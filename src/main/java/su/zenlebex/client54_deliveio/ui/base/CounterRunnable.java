/*
 * Posted by StatusCallback to set the top-panel counter on the main thread through
 * setTopPanelCounter.
 */
package su.zenlebex.client54_deliveio.ui.base;

class CounterRunnable implements Runnable {

    final StatusCallback callback;
    final int count;

    CounterRunnable(StatusCallback callback, int value) {
        this.callback = callback;
        this.count = value;
    }

    @Override
    public void run() {
        callback.activity.setTopPanelCounter(count);
    }
}
