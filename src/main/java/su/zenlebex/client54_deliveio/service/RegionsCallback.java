package su.zenlebex.client54_deliveio.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client54_deliveio.model.Region;

/**
 * Binder interface for regions: the list, the driver's queue position and the per-region counts.
 * The service serves the UI in its own process, so the stub is a local Binder without parceling.
 */
public interface RegionsCallback extends IInterface {
    void onRegionStatus(int regionId, int queuePosition) throws RemoteException;
    void onRegionCount(int regionId, int driverCount) throws RemoteException;
    void onRegionSelected(int regionId, int freeOrderCount) throws RemoteException;
    void onRegionsLoaded(List<Region> regions) throws RemoteException;
    void onRegionsCleared() throws RemoteException;
    void onRegionRemoved(int regionId) throws RemoteException;
    void onRegionRange(int regionId, int driverCount, int freeOrderCount) throws RemoteException;

    abstract class RegionsCallbackStub extends Binder implements RegionsCallback {
        private static final String DESCRIPTOR = "su.zenlebex.client54_deliveio.service.ISkatRegionsCallback";

        public RegionsCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
