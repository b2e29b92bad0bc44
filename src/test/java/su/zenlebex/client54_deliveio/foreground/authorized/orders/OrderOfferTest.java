package su.zenlebex.client54_deliveio.foreground.authorized.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.PendingOrder;

/** The order offer: the server pushes it, the offer screen shows it with its countdown, the driver answers. */
/** The order offer: the server pushes it, the offer screen shows it with its countdown, the driver answers. */
@RunWith(RobolectricTestRunner.class)
public class OrderOfferTest extends OrdersTestBase {
    static final String OFFER = "{\"orderId\":31,\"attributes\":{\"status\":1,\"from\":{\"street\":\"Main St\",\"house\":\"5\"}}}";

    @Test
    public void anOfferShowsItsCountdownAndIsAcceptedWithMinutes() throws Exception {
        OrderAskFragment ask = offer(OFFER);
        TextView timer = ask.getView().findViewById(R.id.orderAskTimer);
        // the service's two-minute deadline counts down on screen as mm:ss
        assertTrue(timer.getText().toString(), timer.getText().toString().matches("0[01]:[0-5]\\d|02:00"));

        ask.getView().findViewById(R.id.timeButton2).performClick();
        assertTrue(await("$CFRM;").startsWith("$CFRM;31;10"));
    }

    @Test
    public void rejectingAsksFirstThenSendsTheRejectAndLeaves() throws Exception {
        OrderAskFragment ask = offer(OFFER);
        ask.getView().findViewById(R.id.rejectButton).performClick();
        confirmDialog();
        assertTrue(await("$RJCT;").startsWith("$RJCT;31"));
        assertEquals(OrdersHost.HOME, host.get().nav.getCurrentDestination().getId());
    }

    @Test
    public void theCountdownRunningOutRejects() throws Exception {
        App.getPreferences(RuntimeEnvironment.getApplication()).edit().putString("timeselect_timeout", "1").commit();
        offer(OFFER);
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(await("$RJCT;").startsWith("$RJCT;31"));
        assertEquals(OrdersHost.HOME, host.get().nav.getCurrentDestination().getId());
    }

    @Test
    public void aPreOrderToConfirmIsConfirmed() throws Exception {
        Order preOrder = new Order("{\"orderId\":32,\"attributes\":{\"status\":53,\"from\":{\"street\":\"Oak St\"}}}");
        service.storage.generalStorage.save(preOrder.data);
        server.send("$CFRMRESORD;32");
        PendingOrder[] pending = new PendingOrder[1];
        waitFor(() -> (pending[0] = service.pollPendingOrder()) != null);
        assertEquals(4, pending[0].getMode());
        OrderAskFragment ask = open(pending[0]);
        assertEquals(View.GONE, ask.getView().findViewById(R.id.orderAskTimeButtonsContainer).getVisibility());
        ask.getView().findViewById(R.id.acceptPreOrderConfirmButton).performClick();
        assertTrue(await("$CFRMRESORD;").startsWith("$CFRMRESORD;32"));
    }

    @Test
    public void aPreOrderFromTheListIsAccepted() throws Exception {
        Bundle args = new Bundle();
        args.putInt("mode", 3);
        args.putParcelable("order", new Order("{\"orderId\":33,\"attributes\":{\"status\":50}}"));
        OrderAskFragment ask = (OrderAskFragment) open(R.id.orderAskFragment, args);
        ask.getView().findViewById(R.id.acceptPreOrderButton).performClick();
        assertTrue(await("$RESORD;").startsWith("$RESORD;33"));
    }
}
