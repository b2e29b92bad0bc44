package su.zenlebex.client54_deliveio.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface for promised payments: whether one is allowed and on what terms, and the answer
 * to a request. The service serves the UI in its own process, so the stub is a local Binder without
 * parceling.
 */
public interface PromisedPaymentsCallback extends IInterface {
    void notifyPaymentNote(String message) throws RemoteException;
    void notifyPaymentStatus(String message) throws RemoteException;
    void notifyPromisedPayment(double amountMax, double lengthMax, boolean inHours, boolean hasCommission,
                               double commission, boolean isPercents, boolean perDay) throws RemoteException;
    void notifyPromisedPaymentsReset() throws RemoteException;

    abstract class Stub extends Binder implements PromisedPaymentsCallback {
        private static final String DESCRIPTOR = "su.zenlebex.client54_deliveio.service.ISkatPromisedPaymentsCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
