package su.zenlebex.client54_deliveio.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.order.CodePredicates;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    static final String ORDER = "{\"orderId\":42,\"attributes\":{\"status\":2,\"isActive\":true,\"isAssigned\":true,"
            + "\"from\":{\"street\":\"Main St\",\"house\":\"5\",\"latitude\":55.1,\"longitude\":37.2},\"to\":\"Airport\","
            + "\"client\":{\"name\":\"Ann\",\"phone\":\"+100\"},\"priority\":{\"name\":\"VIP\",\"value\":3,\"bgcolor\":\"#ff0000\"},"
            + "\"operatorMarkup\":\"10\",\"isOperatorMarkupInPercent\":true,"
            + "\"tariff\":{\"id\":5,\"name\":\"City\",\"farePerKm\":\"20\",\"minFare\":\"150\",\"showMinFare\":true,"
            + "\"discount\":\"20\",\"isDiscountInPercent\":false},"
            + "\"extras\":[{\"extraId\":3,\"name\":\"Bag\",\"shortName\":\"B\",\"count\":2,\"price\":\"15\",\"enabled\":true}]}}";

    @Test
    public void orderParsedFromServerJsonPricesAndSurvivesParcel() throws Exception {
        Order order = new Order(ORDER);
        assertEquals(Integer.valueOf(42), order.getId());
        assertEquals(Integer.valueOf(2), order.getStatus());
        assertEquals("Confirmed", order.getStatusText(context));
        assertEquals("Main St", order.getFrom().getStreet());
        assertEquals("Ann", order.getClient().getName());
        assertEquals("VIP", order.getPriority().getName());
        assertEquals(5, order.getRate().getId());
        // markup: extras 2 x 15 = 30 plus 10 % of 200; discount: fixed 20
        assertEquals(0, new BigDecimal("250").compareTo(order.applyMarkup(new BigDecimal("200"))));
        assertEquals(0, new BigDecimal("230").compareTo(order.applyDiscount(order.applyMarkup(new BigDecimal("200")))));
        // the minimum fare of the rate wins over a smaller sum
        assertEquals(0, new BigDecimal("150").compareTo(order.applyMarkup(new BigDecimal("90"))));
        // a fractional percent is not rounded before it is applied: 12.5 % of 1000 is 125
        Order fractional = new Order("{\"orderId\":1,\"attributes\":{\"operatorMarkup\":\"12.5\",\"isOperatorMarkupInPercent\":true}}");
        assertEquals(0, new BigDecimal("125").compareTo(fractional.percentOf(new BigDecimal("1000"))));

        Parcel parcel = Parcel.obtain();
        order.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Order copy = Order.CREATOR.createFromParcel(parcel);
        assertEquals(Integer.valueOf(42), copy.getId());
        assertEquals("Ann", copy.getClient().getName());
        assertEquals(3.0, copy.getPriority().getValue(), 0);
        assertEquals(0, new BigDecimal("230").compareTo(copy.applyDiscount(copy.applyMarkup(new BigDecimal("200")))));
    }

    @Test
    public void nullsRateCodesAndReservationDatesFromTheServer() {
        // JSON nulls are skipped: the parse goes on, and the modifier's percent is still read
        Order nulls = new Order("{\"orderId\":1,\"attributes\":{\"operatorMarkup\":null,"
                + "\"markup\":{\"night\":{\"amount\":null,\"percent\":\"10\"}}}}");
        assertEquals(0, new BigDecimal("100").compareTo(nulls.percentOf(new BigDecimal("1000"))));
        // RATE_ID+MARKUP-DISCOUNT
        Order coded = new Order();
        coded.applyRateCode("T500+50-20");
        assertEquals(0, new BigDecimal("50").compareTo(coded.getMarkup()));
        assertEquals(0, new BigDecimal("20").compareTo(coded.getDiscountFixedSum()));
        // a reservation entered without a year is in this year
        coded.setReservationDateTime("15.06 12:00");
        Calendar reservation = Calendar.getInstance();
        reservation.setTime(coded.getReservation());
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), reservation.get(Calendar.YEAR));
    }

    @Test
    public void statusRulesAndTexts() {
        Order order = new Order(ORDER);
        order.setStatus(95);
        assertEquals("Canceled", order.getStatusText(context));
        order.setStatus(100);
        assertEquals("Completed", order.getStatusText(context));
        assertTrue(CodePredicates.isHighNonHundred(95));
        assertFalse(CodePredicates.isHighNonHundred(100));
        assertTrue(CodePredicates.isAtLeast90(100));
        assertTrue(CodePredicates.isSpecialCode(53));
        assertFalse(CodePredicates.isSpecialCode(52));
        assertFalse(CodePredicates.isNotStatusOneOrFive(5));
        assertTrue(CodePredicates.isCodeThreeOrElevenOrSeven(11));
        assertFalse(CodePredicates.isCodeThreeOrElevenOrSeven(null));
    }

    @Test
    public void rateFromItsLineWithBandsAndRounding() {
        Rate rate = new Rate();
        rate.parseFromString("7|Night|25|10|5|50|150|20|60|0|1|1|1|10|2|3|1|4|30|5|0|0|0|12|1|2|0|1=10:5=7|40");
        assertEquals(7, rate.getId());
        assertEquals("Night", rate.getDisplayName());
        assertEquals(0, new BigDecimal("25").compareTo(rate.getFarePerKm()));
        assertEquals(2, rate.getSkipFirstKm());
        assertEquals(2, rate.getModifierCount());
        assertEquals(0, new BigDecimal("5").compareTo(rate.getStarts().get(1)));
        assertEquals(0, new BigDecimal("40").compareTo(rate.getWaypointMarkupAmount()));
        assertFalse(rate.isFixed());
        // roundTo 10: type 0 to the nearest, ties up
        assertEquals(0, new BigDecimal("50").compareTo(rate.roundFare(new BigDecimal("45"))));
        assertEquals(0, new BigDecimal("40").compareTo(rate.roundFare(new BigDecimal("44"))));

        Rate child = new Rate();
        child.setParent(rate);
        assertEquals(0, new BigDecimal("150").compareTo(child.getMinFare()));
    }

    @Test
    public void freeOrderFromItsLine() {
        FreeOrder order = new FreeOrder("12|3|500-50+30+10%|Main St 5|Airport|call me|Bob|55.5|37.5|10:00|Taxi|1.5|#ffffff|#000000", true,
                new ArrayList<>());
        assertEquals(Integer.valueOf(12), order.orderId);
        assertEquals("Airport", order.destination);
        assertEquals(55.5f, order.latitude, 0.001);
        // 500 - 50 + 30 + 10 % of 500
        assertEquals(0, new BigDecimal("530").compareTo(order.total));
        assertEquals("12|Airport", new FreeOrder(order.toJson().toString()).orderId + "|" + order.destination);
        assertNull(new FreeOrder("1|2|3|x", false, new ArrayList<>()).orderId);
    }

    @Test
    public void aChatMessageShowsItsTimeInTheDevicesZone() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        try {
            ChatMessage message = new ChatMessage();
            message.setTimestamp(1700000000000L);
            String shown = message.getFormattedTime();
            assertTrue(shown, shown.endsWith(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(1700000000000L))));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
