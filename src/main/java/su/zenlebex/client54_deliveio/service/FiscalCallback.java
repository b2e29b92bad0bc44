package su.zenlebex.client54_deliveio.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface for the fiscal receipt of an order. The service serves the UI in its own
 * process, so the stub is a local Binder without parceling.
 */
public interface FiscalCallback extends IInterface {
    void notifyFiscalResult(int orderId, String checkId, String link) throws RemoteException;
    void notifyFiscalState(int fiscalStatus) throws RemoteException;
    void notifyFiscalFailure(int orderId, String valueJSON, String errorDetails) throws RemoteException;

    abstract class Stub extends Binder implements FiscalCallback {
        private static final String DESCRIPTOR = "su.zenlebex.client54_deliveio.service.ISkatFiscalCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
