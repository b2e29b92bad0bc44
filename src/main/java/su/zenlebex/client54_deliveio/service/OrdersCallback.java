package su.zenlebex.client54_deliveio.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client54_deliveio.model.FreeOrder;
import su.zenlebex.client54_deliveio.model.Order;

/**
 * Binder interface for order lists: the stored orders, the available (assigned) orders and a
 * region's free orders. The service serves the UI in its own process, so the stub is a local Binder
 * without parceling.
 */
public interface OrdersCallback extends IInterface {
    void notifyOrdersPending(List<Order> orders) throws RemoteException;
    void notifyOrdersReady(List<Order> orders) throws RemoteException;
    void notifyFreeOrders(List<FreeOrder> freeOrders) throws RemoteException;

    abstract class Stub extends Binder implements OrdersCallback {
        private static final String DESCRIPTOR = "su.zenlebex.client54_deliveio.service.ISkatOrdersCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
