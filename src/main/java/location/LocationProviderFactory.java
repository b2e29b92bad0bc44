package location;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import app.util2.LogUtils;
import settings.ConfirmFlags;
import su.zenlebex.client54_deliveio.App;

/**
 * Static helpers that create the native location provider and tell whether the Google one could
 * be used.
 */
public abstract class LocationProviderFactory {

    private static final String tag = "r";

    /**
     * Always native, whatever the preference or Play services state.
     */
    public static LocationProvider createNativeProvider(Context context, LocationProvider.Listener listener) {
        return new NativeLocationProvider(context, listener);
    }

    /**
     * Native as well: this build has no Google location provider (its library is not available),
     * so the enable_google_gps preference and the Play services state choose nothing here.
     */
    public static LocationProvider create(Context context, LocationProvider.Listener listener) {
        LogUtils.logDebug(tag, "Use native provider");
        return new NativeLocationProvider(context, listener);
    }

    /**
     * True only when the enable_google_gps preference is set (default false) and Play services
     * returns SUCCESS. Any other status code selects the native provider.
     */
    public static boolean isGoogleProviderAvailable(Context context) {

        SharedPreferences preferences = App.getPreferences(context);

        boolean googleGpsEnabled = ConfirmFlags.readBoolean(preferences, "enable_google_gps", false);

        int connectionResultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        boolean result =  (googleGpsEnabled && connectionResultCode == ConnectionResult.SUCCESS);

        LogUtils.logDebug(tag, "Google GPS enabled = " + googleGpsEnabled + "; Google Play services status = " + connectionResultCode + "; available = " + result);
        return result;
    }
}
