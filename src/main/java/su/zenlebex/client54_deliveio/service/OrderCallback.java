package su.zenlebex.client54_deliveio.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import su.zenlebex.client54_deliveio.model.Order;

/**
 * Binder interface for one order: its new state, and the change of its id once the server
 * registers it. The service serves the UI in its own process, so the stub is a local Binder
 * without parceling.
 */
public interface OrderCallback extends IInterface {
    void notifyOrder(Order order) throws RemoteException;
    void notifyOrderStatus(int oldId, int newId) throws RemoteException;

    abstract class Stub extends Binder implements OrderCallback {
        private static final String DESCRIPTOR = "su.zenlebex.client54_deliveio.service.ISkatOrderCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
