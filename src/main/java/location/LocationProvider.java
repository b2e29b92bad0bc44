/*
 * Base for location sources: a subclass gets its Listener at construction, reports fixes and
 * provider status through it, and supports interval changes, last-known lookup and stopping.
 */
package location;

import android.location.Location;

public abstract class LocationProvider {
    public interface Listener {
        void onLocationChanged(Location location);

        void onStatusChanged(int providerStatus);
    }

    protected Listener listener;

    protected LocationProvider(Listener listener) {
        this.listener = listener;
    }

    public abstract void setInterval(long interval);

    public abstract Location getLastKnownLocation(String provider);

    public abstract void stop();
}
