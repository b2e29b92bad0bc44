package su.zenlebex.client54_deliveio.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import su.zenlebex.client54_deliveio.model.Order;

/**
 * Binder interface for the status panel: connection state, GPS, session, counters and order offers.
 * The service serves the UI in its own process, so the stub is a local Binder without parceling.
 */
public interface StatusCallback extends IInterface {
    void onOrderFinished(Order order, long time) throws RemoteException;
    void onIdle() throws RemoteException;
    void onStatusCode(int statusCode) throws RemoteException;
    void onBalanceChanged(String accountName, double balance) throws RemoteException;
    void onShiftChanged(int preOrdersCount) throws RemoteException;
    void onPaymentRecorded(String accountName, double balance, String lastPayment) throws RemoteException;
    void onSpeedChanged(int prepaidTime) throws RemoteException;
    void onDoorStateChanged(boolean gpsActive, int usedSatellites, int satellites) throws RemoteException;
    void onStarted() throws RemoteException;
    void onTariffChanged(int orderCount, int availableCount, boolean blink, String nextAddress) throws RemoteException;
    void onStopped() throws RemoteException;
    void onFareUpdated(String accountName, double balance, int duration) throws RemoteException;
    void onOrderUpdated(Order order, int mode, long timeoutTimestamp) throws RemoteException;
    void onMessageReceived(String profileName, int profileId) throws RemoteException;

    abstract class StatusCallbackStub extends Binder implements StatusCallback {
        private static final String DESCRIPTOR = "su.zenlebex.client54_deliveio.service.ISkatStatusCallback";

        public StatusCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
