package su.zenlebex.client54_deliveio.foreground.authorized.mainMenuAdvanced.gps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.districts.ScreenRig.idle;

import android.Manifest;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.districts.ScreenRig;

/** The GPS status screen shows what the service gets from the location manager. */
@RunWith(RobolectricTestRunner.class)
public class GpsStatusTest {
    private ScreenRig rig;

    @After
    public void stop() throws Exception {
        if (rig != null) {
            rig.close();
        }
    }


    private static String text(GpsStatusFragment screen, int id) {
        return ((TextView) screen.requireView().findViewById(id)).getText().toString();
    }

    @Test
    public void gpsStatusShowsTheSatellitesAndThePositionTheServiceReports() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        rig = new ScreenRig(false);
        rig.open();
        rig.nav().navigate(R.id.gpsStatusFragment);
        GpsStatusFragment screen = (GpsStatusFragment) rig.screen();
        assertEquals("Satellites in use: unknown", text(screen, R.id.satellitesInUseText));

        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 30, 45, 90, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 28, 30, 180, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 12, 10, 270, true, true, false, false, 0, false, 0).build());
        Location fix = new Location("gps");
        fix.setLatitude(55.5);
        fix.setLongitude(37.25);
        fix.setSpeed(10);
        fix.setAccuracy(5);
        rig.service.onLocationChanged(fix);
        idle();

        assertEquals("Satellites in use: 2", text(screen, R.id.satellitesInUseText));
        assertEquals("Satellites visible: 3", text(screen, R.id.satellitesAllText));
        assertEquals(3, screen.signalView.satellites.size());
        assertEquals(7, screen.signalView.satellites.get(1).getSatelliteId().intValue());
        assertEquals(String.format(screen.getString(R.string.latitude_value), 55.5), text(screen, R.id.latitudeText));
        assertEquals(String.format(screen.getString(R.string.longitude_value), 37.25), text(screen, R.id.longitudeText));

        // without news from the satellites for 15 s the status is unknown again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals("Satellites in use: unknown", text(screen, R.id.satellitesInUseText));
        assertEquals("Satellites visible: unknown", text(screen, R.id.satellitesAllText));
        assertEquals(0, screen.signalView.satellites.size());
    }
}
