package su.zenlebex.client54_deliveio.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.Rate;
import su.zenlebex.client54_deliveio.model.TaximeterData;
import su.zenlebex.client54_deliveio.taxometr.TaxometrResult;

/**
 * Binder interface for the taximeter: the fare every second, the final result, the priced order and
 * rate changes. The service serves the UI in its own process, so the stub is a local Binder without
 * parceling.
 */
public interface TaximeterCallback extends IInterface {
    void onOrderAssigned(Order order) throws RemoteException;
    void onTaximeterData(int orderId, TaximeterData taximeterData) throws RemoteException;
    void onResultReady(Order order, TaxometrResult result) throws RemoteException;
    void onRateChanged(int fromRateId, Rate rate) throws RemoteException;

    abstract class TaximeterCallbackStub extends Binder implements TaximeterCallback {
        private static final String DESCRIPTOR = "su.zenlebex.client54_deliveio.service.ISkatTaximeterCallback";

        public TaximeterCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
