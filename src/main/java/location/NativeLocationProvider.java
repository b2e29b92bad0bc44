package location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;

import app.util2.LogUtils;

/**
 * Location source on the platform LocationManager. Fixes of the GPS and the network provider both
 * go to the listener; the provider name of each fix tells them apart.
 */
public class NativeLocationProvider extends LocationProvider implements LocationListener {
    private static final String tag = "r";

    private final LocationManager locationManager;

    public NativeLocationProvider(Context context, Listener listener) {
        super(listener);
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Starts updates, or restarts them with the new interval. Updates arrive on the main looper.
     */
    @Override
    public void setInterval(long interval) {
        stop();
        requestUpdates(LocationManager.GPS_PROVIDER, interval);
        requestUpdates(LocationManager.NETWORK_PROVIDER, interval);
    }

    /**
     * A provider that is missing, or a missing location permission, is logged and skipped.
     */
    @SuppressLint("MissingPermission")
    private void requestUpdates(String provider, long interval) {
        try {
            locationManager.requestLocationUpdates(provider, interval, 0, this, Looper.getMainLooper());
            LogUtils.logDebug(tag, "Native provider " + provider + ": updates every " + interval + " ms");
        } catch (SecurityException | IllegalArgumentException e) {
            LogUtils.logWarning(tag, "Native provider " + provider + " unavailable: " + e.getMessage());
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public Location getLastKnownLocation(String provider) {
        return locationManager.getLastKnownLocation(provider);
    }

    @Override
    public void stop() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        listener.onLocationChanged(location);
    }
}
