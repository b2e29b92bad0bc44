// Stand-in for androidx.ads.identifier.AdvertisingIdInfo of the AndroidX Ads identifier library,
// which no package registry serves. Only the member the app calls. An ad-identifier service is not
// rebuilt (AdvertisingIdClient never yields one); this holds the id a provider would report.
package androidx.ads.identifier;

public final class AdvertisingIdInfo {
    private final String id;

    AdvertisingIdInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
