package app.util2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

/**
 * Hands each change of the location providers to a GpsSourceListener, from construction until stop.
 */
public class GpsSource extends BroadcastReceiver {
    public interface GpsSourceListener {
        void onGnssChanged();
    }

    private final Context context;
    private final GpsSourceListener listener;

    public GpsSource(Context context, GpsSourceListener listener) {
        this.context = context;
        this.listener = listener;
        context.registerReceiver(this, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onGnssChanged();
    }

    public void stop() {
        context.unregisterReceiver(this);
    }

    public static boolean isEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
