package su.zenlebex.client54_deliveio.foreground.authorized.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.order2.ConfirmedOrderFragment;
import app.order2.OrderInProcessFragment;
import app.order2.OrderWaitingPaymentFragment;
import app.order2.OrderWaitingClientFragment;
import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;

/** The order screen follows the order's status, and each screen's actions send their commands. */
@RunWith(RobolectricTestRunner.class)
public class OrderScreensTest extends OrdersTestBase {

    /** The screen shown inside the order screen. */
    Fragment child(Fragment orderScreen) {
        return orderScreen.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** An offer accepted and confirmed by the server: the offer screen gives way to the order screen. */
    OrderFragment confirmedOrder() throws Exception {
        // the server's rate list, and an offer on rate 7
        server.send("$RTS;1;7|City|20|0|5|50|100|5|0|0|0|0|0|1");
        offer("{\"orderId\":31,\"attributes\":{\"status\":1,\"tariff\":{\"id\":7},"
                + "\"from\":{\"street\":\"Main St\",\"house\":\"5\"}}}").getView().findViewById(R.id.timeButton1).performClick();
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
        server.send("$ORDST;31;3");
        waitFor(() -> child(screen) instanceof OrderWaitingClientFragment);
        child(screen).getView().findViewById(R.id.orderStartButton).performClick();
        confirmDialog();
        waitFor(() -> child(screen) instanceof OrderInProcessFragment);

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

    @Test
    public void aStatusPushOfWaitingForPaymentShowsThePaymentScreen() throws Exception {
        OrderFragment screen = confirmedOrder();
        server.send("$ORDST;31;87");
        waitFor(() -> child(screen) instanceof OrderWaitingPaymentFragment);
        // "cash accepted" sends $ORDPAY, then with no next order opens the districts screen, which is not in this build
    }
}
