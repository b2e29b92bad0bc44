package app.util2;

import android.content.Context;
import android.location.LocationManager;

public abstract class GpsSource {
    public interface GpsSourceListener {
        void onGnssChanged();
    }

    public static boolean isEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
