/*
 * Turns the platform's satellite status reports into GpsSatellite lists for a StatusListener.
 * start() checks fine-location permission and registers through the API the OS version offers: an
 * executor-based GnssStatus callback from R, a handler-based one from N, and this object's legacy
 * GpsStatus listener before N. Both callback paths build GpsSatellite lists and pass them to
 * updateSatellites, which logs count changes and forwards each list. Start and stop events go
 * straight to onStarted2 and onStopped2. The registered flag makes repeated start() or stop()
 * calls return early, and stop() unregisters through the API family that start() used.
 */
package location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.util2.LogUtils;
import su.zenlebex.client54_deliveio.model.GpsSatellite;

public class GpsStatusMonitor implements GpsStatus.Listener {
    private static final String logTag = "l";

    public interface StatusListener {
        void onStarted2();
        void onStopped2();
        void onSatellitesChanged(List satellites);
    }

    private final Context context;
    private final StatusListener listener;
    private final LocationManager locationManager;
    /**
     * Runs the GnssStatus callback on the main thread on the N to Q registration path.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean registered;
    /**
     * A value of -1 means there has been no report since start or the last stop, so the first list
     * is always logged, even an empty one (used 0 differs from -1).
     */
    private int lastUsedCount = -1;
    private int lastVisibleCount = -1;

    public GpsStatusMonitor(Context context, StatusListener listener) {
        this.context = context;
        this.listener = listener;
        this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if (this.locationManager == null) {
            throw new IllegalStateException("Can't get LOCATION_SERVICE");
        }
    }

    private void updateSatellites(List satellites) {

        int usedCount = 0;

        for (GpsSatellite sat : (List<GpsSatellite>) satellites) {
            if (sat.isUsedInFix()) {
                usedCount++;
            }
        }

        // Logs only when a count changes. After 4 used of 9 visible, a report of 5 used among 9 is
        // logged and stored, while a repeat of 4 of 9 is not logged.
        if (usedCount != lastUsedCount || satellites.size() != lastVisibleCount) {
            LogUtils.logDebug(logTag, "GNSS satellites changed: used = " + usedCount + ", visible = " + satellites.size());
            lastUsedCount = usedCount;
            lastVisibleCount = satellites.size();
        }

        // The list is forwarded on every report, whether or not the counts changed.
        listener.onSatellitesChanged(satellites);
    }

    /**
     * Left null below N, where start() and stop() use the legacy GpsStatus listener instead.
     */
    private final GnssStatus.Callback gnssCallback = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? null : new GnssStatus.Callback() {
        @Override public void onFirstFix(int ttffMillis) {
            LogUtils.logDebug(logTag, "GNSS first fix in " + ttffMillis + " ms");
        }

        @Override public void onSatelliteStatusChanged(@NonNull GnssStatus st) {
            List<GpsSatellite> sats = new ArrayList<>();
            for (int i = 0; i < st.getSatelliteCount(); i++) {
                GpsSatellite satellite = new GpsSatellite();
                satellite.setId(st.getSvid(i));
                satellite.setUsedInFix(st.usedInFix(i));
                // Stores the carrier-to-noise density in dB-Hz as the signal-to-noise value.
                satellite.setSignalToNoiseRatio(st.getCn0DbHz(i));
                sats.add(satellite);
            }

            updateSatellites(sats);
        }
        @Override public void onStarted() {
            LogUtils.logDebug(logTag, "GNSS started");
            listener.onStarted2();
        }
        @Override public void onStopped() {
            LogUtils.logDebug(logTag, "GNSS stopped");
            listener.onStopped2();
        }
    };

    public void start() {

        if (registered) {
            return;
        }

        int permissionState = ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean hasFine = permissionState == PackageManager.PERMISSION_GRANTED;

        LogUtils.logDebug(logTag, "Start GNSS status monitor; precise location granted = " + hasFine);

        // Without fine location nothing is registered and registered stays false, so a later
        // stop() does nothing.
        if (!hasFine) {
            this.listener.onStopped2();
            return;
        }

        // Stays false when registration throws SecurityException, so the field below records a
        // failure in that case too.
        boolean registered = false;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                registered = this.locationManager.registerGnssStatusCallback(
                        this.context.getMainExecutor(),
                        this.gnssCallback);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                registered = this.locationManager.registerGnssStatusCallback(
                        this.gnssCallback,
                        handler);
            } else {
                registered = this.locationManager.addGpsStatusListener(this);
            }
        } catch (SecurityException ex) {
            LogUtils.logWarning(logTag, "GNSS status registration failed: precise location is unavailable");
        }
        this.registered = registered;

        LogUtils.logDebug(logTag, "GNSS status callback registered = " + registered);

        if (!registered) {
            this.listener.onStopped2();
        }
    }

    public void stop() {

        if (!this.registered) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.locationManager.unregisterGnssStatusCallback(this.gnssCallback);
        } else {
            this.locationManager.removeGpsStatusListener(this);
        }

        this.registered = false;
        // Resetting the counters makes the first report after the next start() get logged again.
        this.lastUsedCount = -1;
        this.lastVisibleCount = -1;

        LogUtils.logDebug(logTag, "GNSS status callback unregistered");
    }

    /**
     * Only reached on the legacy path below N; other event types, such as first fix, are ignored.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onGpsStatusChanged(int event) {

        if (event == GpsStatus.GPS_EVENT_STARTED) {
            this.listener.onStarted2();
            return;
        }

        if (event == GpsStatus.GPS_EVENT_STOPPED) {
            this.listener.onStopped2();
            return;
        }

        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {

            // Passing null asks the manager for a new GpsStatus object to fill.
            GpsStatus status = this.locationManager.getGpsStatus(null);

            if (status != null) {

                List<GpsSatellite> satellites = new ArrayList<>();

                for (android.location.GpsSatellite satellite : status.getSatellites()) {
                    satellites.add(new GpsSatellite(satellite));
                }

                updateSatellites(satellites);
            }
        }
    }
}
