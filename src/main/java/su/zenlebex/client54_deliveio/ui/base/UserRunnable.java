/*
 * Displays the user reported by the service in the drawer through showUserInfo on the main thread.
 * A null user hides the name and priority.
 */
package su.zenlebex.client54_deliveio.ui.base;

import su.zenlebex.client54_deliveio.model.User;

class UserRunnable implements Runnable {

    final StatusCallback callback;
    final User user;

    UserRunnable(StatusCallback callback, User user) {
        this.callback = callback;
        this.user = user;
    }

    @Override
    public void run() {
        callback.activity.showUserInfo(user);
    }
}
