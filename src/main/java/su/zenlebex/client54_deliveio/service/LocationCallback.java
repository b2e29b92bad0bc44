package su.zenlebex.client54_deliveio.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client54_deliveio.model.GpsSatellite;

/**
 * Binder interface for location fixes, GPS status and the satellite list. The service serves the UI
 * in its own process, so the stub is a local Binder without parceling.
 */
public interface LocationCallback extends IInterface {
    void notifySatellites(List<GpsSatellite> satellites) throws RemoteException;
    void notifyLocationStatus(boolean gpsActive, int usedSatellites, int satellites) throws RemoteException;
    void notifyLocation(double latitude, double longitude, float bearing, float speed, float accuracy) throws RemoteException;

    abstract class Stub extends Binder implements LocationCallback {
        private static final String DESCRIPTOR = "su.zenlebex.client54_deliveio.service.ISkatLocationCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
