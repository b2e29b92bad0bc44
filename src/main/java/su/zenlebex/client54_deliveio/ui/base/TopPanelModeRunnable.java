/*
 * Sets the top panel's mode through setTopPanelMode on the main thread.
 */
package su.zenlebex.client54_deliveio.ui.base;

class TopPanelModeRunnable implements Runnable {

    final StatusCallback callback;
    final int mode;

    TopPanelModeRunnable(StatusCallback callback, int value) {
        this.callback = callback;
        this.mode = value;
    }

    @Override
    public void run() {
        callback.activity.setTopPanelMode(mode);
    }
}
