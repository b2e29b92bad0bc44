package persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import java.math.BigDecimal;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ticker.StandTimerTask;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.Rate;
import su.zenlebex.client54_deliveio.service.SkatService;
import su.zenlebex.client54_deliveio.taxometr.TaxometrResult;

/** The taximeter the service creates, driven as the service drives it: a rate, GPS fixes and seconds. */
@RunWith(RobolectricTestRunner.class)
public class TaximeterTest {
    private SkatService service;
    private Taxometr meter;

    static Rate rate(String json) throws Exception {
        Rate rate = new Rate();
        rate.fromJson(new JSONObject(json));
        return rate;
    }

    static Location fix(double lat, double lon, float speed) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speed);
        return location;
    }

    @Before
    public void start() {
        service = Robolectric.buildService(SkatService.class).create().get();
        meter = service.taximeter;
    }

    private Order trip(String attributes) {
        Order order = new Order("{\"orderId\":9,\"attributes\":{\"status\":4" + attributes + "}}");
        service.orderHolder.setCurrentOrder(order);
        return order;
    }

    @Test
    public void fareOfATripWithStandWaitMinimumRoundingMarkupAndDiscount() throws Exception {
        Order order = trip(",\"operatorMarkup\":\"10\",\"isOperatorMarkupInPercent\":true,\"discount\":\"20\",\"isDiscountInPercent\":false");
        meter.applyRate(rate("{\"id\":3,\"farePerKm\":\"20\",\"pickUp\":\"50\",\"stationaryFare\":\"5\",\"freeStationaryTime\":2,"
                + "\"waitingRate\":\"4\",\"minFare\":\"150\",\"showMinFare\":true,\"roundTo\":\"10\",\"roundType\":0,\"roundFareRealtime\":true}"));
        meter.startOrder(order, false);
        meter.stopTimers();
        meter.getState().data.distance = 5400.7f;
        meter.getState().data.standTime = 300;
        meter.getState().data.totalTime = 900;
        meter.getState().data.waitTime = 90;

        TaxometrResult result = meter.finishOrder(null);
        // 108 km fare + 50 pick-up + 15 stand + 6 waiting = 179, rounded to 180; 10 % markup, 20 off
        assertEquals(0, new BigDecimal("180").compareTo(result.price));
        assertEquals(0, new BigDecimal("18").compareTo(result.markup));
        assertEquals(0, new BigDecimal("20").compareTo(result.discount));
        assertEquals(0, new BigDecimal("178").compareTo(result.getNetAmount()));
        assertTrue(!meter.isActive());
    }

    @Test
    public void minimumFareSecondTierBandsTimeUnitsAndRounding() throws Exception {
        Order order = trip("");
        meter.applyRate(rate("{\"id\":4,\"farePerKm\":\"10\",\"secondFarePerKm\":\"8\",\"secondFareStart\":5,\"skipFirstKm\":2,"
                + "\"timeUnitFare\":\"3\",\"timeUnitSize\":2,\"freeTime\":1,\"minFare\":\"60\",\"roundTo\":\"5\",\"roundType\":1}"));
        meter.startOrder(order, false);
        meter.stopTimers();
        meter.getState().data.distance = 12000;
        meter.getState().data.totalTime = 300; // 2.5 units, 1 free -> 2 units
        // 5 x 10 + 5 x 8 = 90 for 12 km less 2; time 6; 96 rounded up to 100
        assertEquals(0, new BigDecimal("100").compareTo(meter.finishOrder(null).price));

        trip("");
        meter.startOrder(service.orderHolder.currentOrder, false);
        meter.stopTimers();
        meter.getState().data.distance = 1000;
        meter.getState().data.totalTime = 0;
        assertEquals(0, new BigDecimal("60").compareTo(meter.finishOrder(null).price));

        // distance bands from the rate's line: 3 km x 4, then 2 km x 10, then 1 km x 7 = 39, rounded down to 35
        Rate bands = new Rate();
        bands.parseFromString("8|Bands|4|0|0|0|0|20|0|0|1|0|0|5|0|0|0|0|0|0|0|0|0|0|0|1|2|3=10:5=7");
        meter.applyRate(bands);
        meter.startOrder(trip(""), false);
        meter.stopTimers();
        meter.getState().data.distance = 6000;
        meter.getState().data.totalTime = 0;
        assertEquals(0, new BigDecimal("35").compareTo(meter.finishOrder(null).price));
    }

    @Test
    public void gpsFixesAndSecondsFeedTheMeter() throws Exception {
        Order order = trip("");
        meter.applyRate(rate("{\"id\":5,\"farePerKm\":\"20\",\"changeoverSpeed\":5,\"stationaryFare\":\"6\"}"));
        meter.startOrder(order, false);
        meter.stopTimers();
        meter.setPaused(true);

        meter.onLocation(fix(55.0, 37.0, 10));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        meter.onLocation(fix(55.001, 37.0, 10)); // about 111 m north at 36 km/h
        assertEquals(111, meter.getDistance(), 1);

        // standing still: the stand seconds count
        meter.onLocation(fix(55.001, 37.0, 0));
        StandTimerTask seconds = new StandTimerTask(meter.getState(), false, false, 1000);
        int started = meter.getState().data.totalTime;
        for (int i = 0; i < 60; i++) {
            seconds.onTick();
        }
        assertEquals(60, meter.getState().data.totalTime - started);
        assertEquals(60, meter.getState().data.standTime);
    }

    @Test
    public void stateSavedAndRestored() throws Exception {
        Order order = trip("");
        meter.applyRate(rate("{\"id\":6,\"farePerKm\":\"20\"}"));
        meter.startOrder(order, false);
        meter.stopTimers();
        meter.getState().data.distance = 2500;
        meter.getState().data.totalTime = 77;
        meter.saveState();
        shadowOf(meter.writeThread.getLooper()).idle();

        Taxometr restarted = new Taxometr(service);
        restarted.restoreState();
        assertEquals(2500, restarted.getDistance());
        assertEquals(77, restarted.getState().data.totalTime);
        assertEquals(6, restarted.getRateId());
    }

    @Test
    public void aManualTotalIsRoundedHalfUpToTheCent() throws Exception {
        meter.applyRate(rate("{\"id\":5,\"farePerKm\":\"20\"}"));
        meter.startOrder(trip(""), false);
        meter.stopTimers();
        assertEquals(0, new BigDecimal("2.68").compareTo(meter.finishOrder(2.675).price));
    }

    @Test
    public void fixedRateOrder() throws Exception {
        Order order = trip("");
        meter.applyRate(rate("{\"id\":7,\"fare\":\"300\",\"roundTo\":\"100\"}"));
        meter.startOrder(order, false);
        meter.stopTimers();
        meter.getState().data.distance = 9000;
        meter.getState().data.totalTime = 1200;
        // the fixed price, not rounded and not metered
        assertEquals(0, new BigDecimal("300").compareTo(meter.finishOrder(null).price));
    }
}
