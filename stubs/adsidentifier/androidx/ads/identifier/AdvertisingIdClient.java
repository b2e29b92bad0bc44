// Stand-in for androidx.ads.identifier.AdvertisingIdClient of the AndroidX Ads identifier library,
// which no package registry serves. Only the members the app calls. The real library asks an
// advertising id provider app on the device; no such service is rebuilt here, so this stand-in
// reports that no provider is available and that no advertising id can be had, which the callers
// handle by falling back to the device id.
package androidx.ads.identifier;

import android.content.Context;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class AdvertisingIdClient {
    private AdvertisingIdClient() {
    }

    public static boolean isAdvertisingIdProviderAvailable(Context context) {
        return false;
    }

    public static ListenableFuture<AdvertisingIdInfo> getAdvertisingIdInfo(Context context) {
        return Futures.immediateFailedFuture(new IllegalStateException("No advertising id provider is available"));
    }
}
