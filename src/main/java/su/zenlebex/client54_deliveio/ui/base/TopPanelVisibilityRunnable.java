/*
 * Shows or hides the top panel through setTopPanelVisible on the main thread.
 */
package su.zenlebex.client54_deliveio.ui.base;

class TopPanelVisibilityRunnable implements Runnable {

    final StatusCallback callback;
    final boolean visible;

    TopPanelVisibilityRunnable(StatusCallback callback, boolean isVisible) {
        this.callback = callback;
        this.visible = isVisible;
    }

    @Override
    public void run() {
        callback.activity.setTopPanelVisible(visible);
    }
}
