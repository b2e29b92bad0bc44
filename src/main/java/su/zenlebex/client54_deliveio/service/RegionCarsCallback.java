package su.zenlebex.client54_deliveio.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface for the cars standing in a region. The service serves the UI in its own process,
 * so the stub is a local Binder without parceling.
 */
public interface RegionCarsCallback extends IInterface {
    void notifyRegionCars(int regionId, List<String> cars) throws RemoteException;

    abstract class Stub extends Binder implements RegionCarsCallback {
        private static final String DESCRIPTOR = "su.zenlebex.client54_deliveio.service.ISkatRegionCarsCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
