package su.zenlebex.client54_deliveio.foreground.authorized.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.lzyzsd.jsbridge.BridgeWebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.order2.CompletedOrderFragment;
import app.order2.ConfirmedOrderFragment;
import app.order2.OrderInProcessFragment;
import app.order2.OrderWaitingPaymentFragment;
import app.order2.OrderWaitingClientFragment;
import extras.ExtrasDialog;
import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.districts.DistrictsFragment;
import su.zenlebex.client54_deliveio.model.Order;

/** The order screen follows the order's status, and each screen's actions send their commands. */
@RunWith(RobolectricTestRunner.class)
public class OrderScreensTest extends OrdersTestBase {

    /** The screen shown inside the order screen. */
    Fragment child(Fragment orderScreen) {
        return orderScreen.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** An offer accepted and confirmed by the server: the offer screen gives way to the order screen. */
    OrderFragment confirmedOrder() throws Exception {
        return confirmedOrder("{\"id\":7}", "");
    }

    /** The same with the order's own tariff, which the taximeter counts by, and more attributes. */
    OrderFragment confirmedOrder(String tariff, String more) throws Exception {
        // the server's rate list, and an offer on rate 7
        server.send("$RTS;1;7|City|20|0|5|50|100|5|0|0|0|0|0|1");
        offer("{\"orderId\":31,\"attributes\":{\"status\":1,\"tariff\":" + tariff + ","
                + "\"from\":{\"street\":\"Main St\",\"house\":\"5\"}" + more + "}}").getView().findViewById(R.id.timeButton1).performClick();
        await("$CFRM;31;5");
        server.send("$CFRM;31;5");
        server.send("$ORDST;31;2");
        waitFor(() -> current() instanceof OrderFragment && child(current()) != null);
        return (OrderFragment) current();
    }

    @Test
    public void confirmedThenOnPlaceThenTripWithTheTaximeterThenStopped() throws Exception {
        OrderFragment screen = confirmedOrder();
        assertTrue(child(screen) instanceof ConfirmedOrderFragment);

        child(screen).getView().findViewById(R.id.orderOnPlaceButton).performClick();
        confirmDialog();
        assertTrue(await("$ONPLACE;").startsWith("$ONPLACE;31"));
        waitFor(() -> child(screen) instanceof OrderWaitingClientFragment);

        child(screen).getView().findViewById(R.id.orderStartButton).performClick();
        confirmDialog();
        assertEquals("$ORDST;31;4", await("$ORDST;").split("\\*")[0]);
        waitFor(() -> child(screen) instanceof OrderInProcessFragment);
        TextView price = child(screen).getView().findViewById(R.id.taximeterPriceText);
        assertTrue(price.getText().length() > 0);

        child(screen).getView().findViewById(R.id.orderStopButton).performClick();
        confirmDialog();
        assertFalse(service.taximeter.isActive());
    }

    @Test
    public void whenAPriceIsToBeEnteredStopOpensTheFinishDialogAndItsPriceEndsTheTrip() throws Exception {
        App.getPreferences(RuntimeEnvironment.getApplication()).edit().putString("askEnterPrice", "1").commit();
        OrderFragment screen = confirmedOrder();
        startTrip(screen);

        child(screen).getView().findViewById(R.id.orderStopButton).performClick();
        confirmDialog();
        Fragment dialog = child(screen).getChildFragmentManager().findFragmentByTag("OrderFinishDialogFragment");
        EditText price = dialog.getView().findViewById(R.id.orderPrice);
        // prefilled with the fare on screen (nothing counted yet)
        assertEquals(0.0, Double.parseDouble(price.getText().toString()), 0.001);
        price.setText("250");
        dialog.getView().findViewById(R.id.okButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.taximeter.isActive());
    }

    /** The client is out and the driver starts the trip: the in-process screen shows. */
    void startTrip(OrderFragment screen) throws Exception {
        server.send("$ORDST;31;3");
        waitFor(() -> child(screen) instanceof OrderWaitingClientFragment);
        child(screen).getView().findViewById(R.id.orderStartButton).performClick();
        confirmDialog();
        waitFor(() -> child(screen) instanceof OrderInProcessFragment);
    }

    /** Runs the screen's one-second timers once: they count by the real clock, the looper by its own. */
    static void oneSecond() throws InterruptedException {
        Thread.sleep(1050);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void theLiveFareGrowsOnTheTripScreen() throws Exception {
        // standing counts without GPS; the order's tariff charges 60 a minute standing
        App.getPreferences(RuntimeEnvironment.getApplication()).edit().putString("taxometr_stand_without_gps", "1").commit();
        OrderFragment screen = confirmedOrder("{\"id\":7,\"name\":\"City\",\"stationaryFare\":\"60\"}", "");
        startTrip(screen);
        TextView price = child(screen).getView().findViewById(R.id.taximeterPriceText);
        oneSecond();
        int first = Integer.parseInt(price.getText().toString().replaceAll("\\D", ""));
        int second = first;
        // a loaded machine may let a tick slip past one second: wait for a few at most
        for (int tries = 0; tries < 5 && second <= first; tries++) {
            oneSecond();
            second = Integer.parseInt(price.getText().toString().replaceAll("\\D", ""));
        }
        assertTrue(first + " then " + second, second > first);
    }

    @Test
    public void anExtraAddedOnTheTripScreenIsAddedToTheFare() throws Exception {
        server.send("$EXTRAS;[{\"id\":3,\"name\":\"Baggage\",\"short_name\":\"Bag\",\"price\":\"50\",\"access\":\"all\",\"icon_name\":\"fa-suitcase\"}]");
        OrderFragment screen = confirmedOrder();
        startTrip(screen);
        TextView price = child(screen).getView().findViewById(R.id.taximeterPriceText);
        oneSecond();
        String before = price.getText().toString();

        child(screen).getView().findViewById(R.id.orderExtrasButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog extras = ShadowDialog.getLatestDialog();
        ListView list = extras.findViewById(R.id.extras_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("the icon font's suitcase", "\uf0f2", ((TextView) row.findViewById(R.id.icon)).getText().toString());
        row.findViewById(R.id.stateButton).performClick();
        // the pick survives the dialog's saved state, as a recreated screen restores it
        ExtrasDialog restored = new ExtrasDialog(extras.getContext(), null, ((ExtrasDialog) extras).order);
        restored.onRestoreInstanceState(extras.onSaveInstanceState());
        assertEquals(1, restored.adapter.getSelectedExtras().size());
        restored.dismiss();
        extras.findViewById(R.id.ok).performClick();
        oneSecond();
        assertEquals(before + " + 50", fare(before) + 50, fare(price.getText().toString()), 0.001);
    }

    /** The amount in a price text. */
    static double fare(String text) {
        return Double.parseDouble(text.replaceAll("[^0-9.,]", "").replace(',', '.'));
    }

    /** An order's details: where to, for whom, what the client asked. */
    static final String DETAILS = ",\"note\":\"Door 2\",\"to\":{\"street\":\"Oak St\",\"house\":\"9\","
            + "\"latitude\":55.76,\"longitude\":37.62},\"client\":{\"name\":\"Anna\",\"phone\":\"+79991234567\"}";

    @Test
    public void theDetailsShowTheRouteTheClientWithACallAndTheComment() throws Exception {
        App.getPreferences(RuntimeEnvironment.getApplication()).edit().putString("call_enable", "1").commit();
        OrderFragment screen = confirmedOrder("{\"id\":7}", DETAILS);
        // the server binds the order to the driver: the client may be called
        server.send("$BINDOK;31");
        Fragment details = child(screen).getChildFragmentManager().findFragmentByTag("OrderDetailsFragment-confirmed");
        View client = details.getChildFragmentManager().findFragmentById(R.id.client).getView();
        waitFor(() -> client.findViewById(R.id.callClientButton).getVisibility() == View.VISIBLE);

        // the route is drawn as text: the pick-up, then the destination
        View route = details.getView().findViewById(R.id.textRouteView);
        route.layout(0, 0, 480, 800);
        StringBuilder drawn = new StringBuilder();
        route.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.append(text).append('|');
            }
        });
        assertTrue(drawn.toString(), drawn.toString().matches(".*Main St.*5.*\\|.*Oak St.*9.*"));

        assertEquals("Anna", ((TextView) client.findViewById(R.id.clientName)).getText().toString());
        client.findViewById(R.id.callClientButton).performClick();
        assertEquals("$CALLCLIENT;31", await("$CALLCLIENT;").split("\\*")[0]);

        String comment = ((TextView) details.getChildFragmentManager().findFragmentById(R.id.comment).getView()
                .findViewById(R.id.orderComment)).getText().toString();
        assertTrue(comment, comment.contains("+79991234567") && comment.endsWith("Door 2"));
    }

    @Test
    public void theRouteMapOnTheTripScreenGivesThePageTheRoutePoints() throws Exception {
        OrderFragment screen = confirmedOrder("{\"id\":7}", DETAILS);
        server.send("$ORDST;31;4");
        waitFor(() -> child(screen) instanceof OrderInProcessFragment);
        BridgeWebView map = (BridgeWebView) ((ViewGroup) child(screen).getView().findViewById(R.id.orderRoute)).getChildAt(1);
        ShadowWebView page = shadowOf(map);
        assertTrue(page.getLastLoadedUrl().startsWith("file:///android_asset/routeMap.html"));

        page.getWebViewClient().onPageFinished(map, page.getLastLoadedUrl());
        String script = page.getLastEvaluatedJavascript();
        assertTrue(script, script.matches(".*setWaypoints.*Main St.*55\\.76.*Oak St.*"));
    }

    @Test
    public void waitingForPaymentCountsDownAndCashAcceptedSendsThePaymentAndLeaves() throws Exception {
        OrderFragment screen = confirmedOrder();
        server.send("$ORDST;31;87");
        waitFor(() -> child(screen) instanceof OrderWaitingPaymentFragment);
        Button cash = child(screen).getView().findViewById(R.id.cashAcceptedButton);
        oneSecond();
        assertEquals("Cash accepted (60)", cash.getText().toString());
        oneSecond();
        assertEquals("Cash accepted (59)", cash.getText().toString());

        cash.performClick();
        assertEquals("$ORDPAY;31", await("$ORDPAY;").split("\\*")[0]);
        // no next order: the districts screen
        waitFor(() -> current() instanceof DistrictsFragment);
    }

    @Test
    public void completedRequestsTheReceiptShowsTheBillAndClosesToTheNextOrder() throws Exception {
        OrderFragment screen = confirmedOrder();
        server.send("$ORDST;31;5");
        waitFor(() -> child(screen) instanceof CompletedOrderFragment);
        Fragment completed = child(screen);

        completed.getView().findViewById(R.id.receiptButton).performClick();
        assertEquals("$ORDERCHECK;31;1", await("$ORDERCHECK;").split("\\*")[0]);
        server.send("$ORDERCHECK;31;OK;77;https://check.example/77");
        waitFor(() -> "The receipt is registered".equals(ShadowToast.getTextOfLatestToast()));

        completed.getView().findViewById(R.id.orderPrice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment bill = completed.getChildFragmentManager().findFragmentByTag("OrderBillingDialogFragment");
        assertEquals("0.00", ((TextView) bill.getView().findViewById(R.id.totalPrice)).getText().toString());

        // another confirmed order waits: closing opens it
        service.storage.generalStorage.save(new Order(
                "{\"orderId\":40,\"attributes\":{\"status\":2,\"isAssigned\":true,\"from\":{\"street\":\"Oak St\"}}}").data);
        completed.getView().findViewById(R.id.orderCloseButton).performClick();
        waitFor(() -> current() instanceof OrderFragment && current() != screen);
        assertEquals(40, current().requireArguments().getInt("orderId"));
    }
}
