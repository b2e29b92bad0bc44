/*
 * Shows a service-supplied message on the main thread through PhotoCapture.showMessage, using the
 * activity as context.
 */
package su.zenlebex.client54_deliveio.ui.base;

import su.zenlebex.client54_deliveio.util.PhotoCapture;

class ToastRunnable implements Runnable {

    final StatusCallback callback;
    final String message;

    ToastRunnable(StatusCallback callback, String message) {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public void run() {
        PhotoCapture.showMessage(callback.activity, message);
    }
}
