/*
 * Posted by StatusCallback to open the login dialog on the main thread.
 */
package su.zenlebex.client54_deliveio.ui.base;

class LoginDialogRunnable implements Runnable {

    final StatusCallback callback;

    LoginDialogRunnable(StatusCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.showLoginDialog();
    }
}
