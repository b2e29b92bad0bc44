/*
 * Notifies the service that a confirmation is requested, ignoring any RemoteException, then shows
 * the start-session prompt with the given name and price.
 */
package su.zenlebex.client54_deliveio.ui.base;

import android.os.RemoteException;

class StartSessionRunnable implements Runnable {

    final StatusCallback callback;
    final String name;
    final double price;

    StartSessionRunnable(StatusCallback callback, String name, double price) {
        this.callback = callback;
        this.name = name;
        this.price = price;
    }

    @Override
    public void run() {

        try {

            callback.activity.service.onSessionConfirmRequested();

        } catch (RemoteException ignored) {
        }

        callback.activity.showStartSessionConfirm(name, price);
    }
}
