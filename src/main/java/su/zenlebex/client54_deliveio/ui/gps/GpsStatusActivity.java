/*
 * Shows live GPS readings: coordinates, speed, accuracy and satellite counts as text, and the
 * satellites' signal levels in a GpsSignalView. A GPS callback is registered with the service when
 * it connects and removed when it disconnects. Its events are posted through a main-looper
 * handler, where location changes fill the text views and satellite changes pass the list to the
 * chart. Satellite counts arrive through the setPanelState override.
 */
package su.zenlebex.client54_deliveio.ui.gps;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.widget.TextView;

import java.util.List;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.GpsSatellite;
import su.zenlebex.client54_deliveio.service.GpsService;
import su.zenlebex.client54_deliveio.ui.base.BaseStatusPanelActivity;

public class GpsStatusActivity extends BaseStatusPanelActivity {
	GpsSignalView signalView;
	Handler handler;
	GpsService.GpsCallback gpsListener;


	@Override
	protected int getContentLayoutId() {
		return R.layout.activity_gps_status;
	}

	@Override
	protected void onServiceConnected2() {
		super.onServiceConnected2();

		try {
			// A RemoteException is only logged, which leaves the screen without location or
			// satellite updates.
			service.addGpsListener(gpsListener);
		} catch (RemoteException e) {
            e.printStackTrace();
		}
	}

	@Override
	protected void onServiceDisconnected2() {
		super.onServiceDisconnected2();

		if (service == null) return;
		try {
			service.removeGpsListener(gpsListener);
		} catch (RemoteException e) {
            e.printStackTrace();
		}
	}

	@Override
	protected void setPanelState(boolean isActived, int activeSatellites, int availableSatellites) {
		super.setPanelState(isActived, activeSatellites, availableSatellites);

		TextView statusText = (TextView) findViewById(R.id.satellitesInUseText);
		// Each text view is optional, so a layout without it just skips that value. The count is
		// formatted into the string resource's pattern.
		if (statusText != null) {
			statusText.setText(String.format(getString(R.string.sattelites_in_use), activeSatellites));
		}

		statusText = (TextView) findViewById(R.id.satellitesAllText);
		if (statusText != null) {
			statusText.setText(String.format(getString(R.string.sattelites_available), availableSatellites));
		}

	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		signalView = (GpsSignalView) findViewById(R.id.gpsSignalView);

		// Bound to the main looper so callback work is posted to the main thread before it touches
		// views.
		handler = new Handler(getApplicationContext().getMainLooper());

		// Создаем листенер получения данных о спутниках и координатах
		initGpsListener();
    }

	public void initGpsListener() {
		gpsListener = new GpsService.GpsCallback() {
			@Override
			public void onLocationChanged(final double latitude, final double longitude, float altitude, final float speed, final float accuracy) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextView longitudeText = (TextView) findViewById(R.id.longitudeText);
						if (longitudeText != null) {
							longitudeText.setText(String.format(getString(R.string.longitude_value), longitude));
						}

						TextView latitudeText = (TextView) findViewById(R.id.latitudeText);
						if (latitudeText != null) {
							latitudeText.setText(String.format(getString(R.string.latitude_value), latitude));
						}

						TextView speedText = (TextView) findViewById(R.id.speedText);
						if (speedText != null) {
							speedText.setText(String.format(getString(R.string.speed_value), speed));
						}

						TextView accuracyText = (TextView) findViewById(R.id.accuracyText);
						if (accuracyText != null) {
							accuracyText.setText(String.format(getString(R.string.accuracy_value), accuracy));
						}

						// Each location change also redraws the chart, which re-checks the GPS
						// provider and permission even when the satellite list is unchanged.
						if (signalView!=null) signalView.postInvalidate();
					}
				});
			}

			@Override
			public void onSatellitesChanged(final List<GpsSatellite> satellites) {
				// Обновляем виджет с данными о спутниках
				handler.post(new Runnable() {
					@Override
					public void run() {
						updateSatellites(satellites);
					}
				});
			}
		};
	}

	protected void updateSatellites(List<GpsSatellite> satellites) {
		// Skipped when the layout has no gpsSignalView. Otherwise the list replaces the chart's
		// current one and triggers a redraw.
		if (signalView!=null) signalView.setSatellites(satellites);
	}
}
