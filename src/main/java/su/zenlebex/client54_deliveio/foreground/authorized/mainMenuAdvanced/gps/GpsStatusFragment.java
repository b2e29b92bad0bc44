/*
 * Live GPS status screen fed by the bound service. onCreate builds a main-thread Handler and a
 * LocationCallback stub; onServiceReady registers the stub and onServiceDisconnected unregisters
 * it. Every callback posts its work to the handler. Satellite lists go to the GpsSignalView chart.
 * The status and location callbacks write the satellite counts, coordinates, speed and accuracy
 * into text views, and each location update also redraws the chart.
 */
package su.zenlebex.client54_deliveio.foreground.authorized.mainMenuAdvanced.gps;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;
import su.zenlebex.client54_deliveio.model.GpsSatellite;
import su.zenlebex.client54_deliveio.service.LocationCallback;

public class GpsStatusFragment extends BaseFragment {
    View rootView;
    GpsSignalView signalView;
    Handler mainHandler;
    /**
     * Created in onCreate; the same instance is registered and unregistered, so it must not be
     * replaced while registered.
     */
    LocationCallback.Stub satelliteListener;

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        try {
            service.registerGpsListener(satelliteListener);
        } catch (RemoteException e) {
            // A failed registration is only logged, and the screen then gets no updates.
            e.printStackTrace();
        }
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();
        // The service may already be gone at disconnect time.
        if (service != null)
            try {
                service.unregisterGpsListener(satelliteListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
    }

    public void createSatelliteListener() {
        satelliteListener = new LocationCallback.Stub() {
            // The list arrives as a raw List and is passed on as List<GpsSatellite> without an
            // element check.
            @Override public void notifySatellites(final List satellites) {
                mainHandler.post(new Runnable() {
                    @Override public void run() {
                        updateSatellites(satellites);
                    }
                });
            }

            @Override public void notifyLocationStatus(final boolean isSNREnabled, final int satellitesInUse, final int satellites) {
                mainHandler.post(new Runnable() {
                    @Override public void run() {
                        // Callbacks can arrive before onCreateView or after the view is gone; then
                        // nothing is updated.
                        if (rootView != null) {
                            TextView inUse = rootView.findViewById(R.id.satellitesInUseText);
                            if (inUse != null) {
                                // A negative count selects the "unknown" text, e.g. -1 shows the
                                // unknown string instead of a number.
                                if (satellitesInUse >= 0)
                                    inUse.setText(String.format(getString(R.string.sattelites_in_use), satellitesInUse));
                                else
                                    inUse.setText(getString(R.string.sattelites_in_use_unknown));
                            }
                            TextView total = rootView.findViewById(R.id.satellitesAllText);
                            if (total != null) {
                                if (satellites >= 0)
                                    total.setText(String.format(getString(R.string.sattelites_available), satellites));
                                else
                                    total.setText(getString(R.string.sattelites_available_unknown));
                            }
                        }
                    }
                });
            }

            @Override public void notifyLocation(
                    final double latitude,
                    final double longitude,
                    final float altitude,
                    final float speed,
                    final float accuracy) {
                mainHandler.post(new Runnable() {
                    @Override public void run() {
                        if (rootView != null) {
                            TextView longitudeText = rootView.findViewById(R.id.longitudeText);
                            // Each field is checked for null, so a layout without one of these
                            // views still shows the rest.
                            if (longitudeText != null)
                                longitudeText.setText(String.format(getString(R.string.longitude_value), longitude));
                            TextView latitudeText = rootView.findViewById(R.id.latitudeText);
                            if (latitudeText != null)
                                latitudeText.setText(String.format(getString(R.string.latitude_value), latitude));
                            TextView speedText = rootView.findViewById(R.id.speedText);
                            if (speedText != null)
                                speedText.setText(String.format(getString(R.string.speed_value), speed));
                            TextView accuracyText = rootView.findViewById(R.id.accuracyText);
                            if (accuracyText != null)
                                accuracyText.setText(String.format(getString(R.string.accuracy_value), accuracy));
                            // The chart is redrawn on every location fix, even when no new
                            // satellite list arrived.
                            if (signalView != null)
                                signalView.postInvalidate();
                        }
                    }
                });
            }
        };
    }

    protected void updateSatellites(List<GpsSatellite> satellites) {
        // Before onCreateView there is no chart, and the list is dropped.
        if (signalView != null)
            signalView.setSatellites(satellites);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Handler and stub are created before super.onCreate, so both exist when base-class setup
        // runs.
        mainHandler = new Handler(requireContext().getMainLooper());
        createSatelliteListener();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gps_status, container, false);
        // The chart reference is taken from each new layout; updateSatellites and notifyLocation
        // use it.
        signalView = rootView.findViewById(R.id.gpsSignalView);
        return rootView;
    }
}
