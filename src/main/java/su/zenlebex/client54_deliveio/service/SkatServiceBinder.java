package su.zenlebex.client54_deliveio.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.ResultReceiver;

import java.util.List;

import su.zenlebex.client54_deliveio.model.Region;
import su.zenlebex.client54_deliveio.model.Server;

/**
 * What the screens ask of SkatService. The service serves it in-process, so the Stub is a local
 * Binder and calls are plain method calls.
 */
public interface SkatServiceBinder extends IInterface {
    /**
     * Subscribes to the events of one hub ("SkatServiceState", "ChatEventStream" or
     * "NotifyManager") and returns the subscription's id.
     */
    long listen(String eventName, int code, ResultReceiver receiver) throws RemoteException;

    void stopListen(String eventName, int code, long id) throws RemoteException;

    /**
     * The districts with their car and free-order counts.
     */
    List<Region> getRegions() throws RemoteException;

    /**
     * A new session has started: the order lists go to the screens again.
     */
    void onSessionStarted() throws RemoteException;

    /**
     * The driver turned the offered order down.
     */
    void rejectOrder(int orderId) throws RemoteException;

    /**
     * Asks the server for the order's state.
     */
    void requestOrderStatus(int orderId) throws RemoteException;

    /**
     * The login and the password the connection uses, in that order.
     */
    List<String> getCredentials() throws RemoteException;

    /**
     * The dispatch server the connection uses.
     */
    Server getServer() throws RemoteException;

    /**
     * The app is closing: tells the server and stops the service's work.
     */
    void shutdown() throws RemoteException;

    abstract class Stub extends Binder implements SkatServiceBinder {
        private static final String DESCRIPTOR = "su.zenlebex.client54_deliveio.service.SkatServiceBinder";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static SkatServiceBinder asInterface(IBinder binder) {
            return binder == null ? null : (SkatServiceBinder) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
