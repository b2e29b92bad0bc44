/*
 * GPS satellite snapshot identified by its PRN number.
 */
package app.db.entity;

import android.location.GpsSatellite;

public class SatelliteInfo implements Identifiable {
    public int prn;
    public float snr;
    public boolean fixed = false;

    public SatelliteInfo() {}

    /**
     * Copies PRN, whether it was used in the fix, and signal-to-noise ratio from an Android
     * GpsSatellite at the moment of the call.
     */
    public SatelliteInfo(GpsSatellite satellite) {
        this.prn = satellite.getPrn();
        this.fixed = satellite.usedInFix();
        this.snr = satellite.getSnr();
    }

    @Override
    public Integer getId() {
        return prn;
    }
}
