package su.zenlebex.client54_deliveio.foreground.authorized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.authorized.orders.OrderAskFragment;
import su.zenlebex.client54_deliveio.foreground.authorized.orders.OrderFragment;

/** The panels over the panel's screens: the active order with its fare, the in-app notifications, the next order. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingResultReceiver.class)
public class PanelsTest extends PanelFixture {

    /**
     * The meter and the countdowns tick by the real clock, the looper by its own: a real second and a looper second at a
     * time until the condition holds, five at most (a loaded machine may let a tick slip past one second).
     */
    static void secondsUntil(BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; tries < 5 && !condition.getAsBoolean(); tries++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void activeOrderPanelShowsTheCurrentOrderAndItsFare() throws Exception {
        login();
        // a rate with a pick-up price of 50, chosen for a trip of the driver's own; the server gives it the id 41
        rateChoice("$RTS;7;3|City|20|0|5|50|4|2|0|0|0|0|0|150", 1).performItemClick(null, 0, 0);
        idle();
        View panel = (View) view(R.id.activeOrderLayout).getParent();
        assertTrue("hidden on the order screen", inner() instanceof OrderFragment && panel.getVisibility() == View.GONE);
        server.await("$DORD;");
        server.send("$DORD;41");
        waitFor(() -> service.orderHolder.currentOrder.getId() == 41);

        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        // the first GPS fix takes the pick-up price, the next tick of the meter counts it (a tick needs a second of
        // the real clock as well)
        Location fix = new Location("gps");
        fix.setLatitude(55.75);
        fix.setLongitude(37.6);
        service.onLocationChanged(fix);
        TextView price = view(R.id.activeOrderPrice);
        secondsUntil(() -> price.getText().toString().equals("50"));
        assertTrue(inner() instanceof MainMenuFragment);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("50", price.getText().toString());
        assertEquals(activity.getString(R.string.order_status_in_process), ((TextView) view(R.id.activeOrderState)).getText().toString());

        panel.performClick();
        idle();
        assertEquals(41, inner().requireArguments().getInt("orderId"));
    }

    RecyclerView notifications() {
        return view(R.id.inAppNotificationsList);
    }

    String row(int position) {
        RecyclerView list = notifications();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void inAppNotificationsAreListedFromTheServiceAndAClickRemovesOne() throws Exception {
        login();
        server.send("$ERR;failed;No cars in the district");
        server.send("$ERR;toearly;Too early to close");
        waitFor(() -> notifications().getAdapter().getItemCount() == 2);
        assertEquals("No cars in the district", row(0));
        assertEquals("Too early to close", row(1));

        notifications().findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> notifications().getAdapter().getItemCount() == 1);
        assertEquals("Too early to close", row(0));
    }

    @Test
    public void nextOrderCardCountsDownAndOpensTheOffer() throws Exception {
        login();
        server.send("$ORDONRUNJSON;{\"orderId\":52,\"attributes\":{\"status\":1,\"from\":{\"street\":\"Main St\",\"house\":\"5\"}}}");
        View card = view(R.id.nextOrder);
        waitFor(() -> card.getVisibility() == View.VISIBLE);
        assertTrue(((TextView) view(R.id.src)).getText().toString().startsWith("Main St"));
        TextView timer = view(R.id.timer);
        int first = Integer.parseInt(timer.getText().toString());
        // the countdown ticks by the real clock; the offer itself expires after 30 seconds of the looper's clock
        secondsUntil(() -> Integer.parseInt(timer.getText().toString()) < first);
        assertTrue(timer.getText() + " after " + first, Integer.parseInt(timer.getText().toString()) < first);

        click(R.id.open);
        assertEquals(View.GONE, card.getVisibility());
        assertTrue(String.valueOf(inner()), inner() instanceof OrderAskFragment);
        assertEquals(2, inner().requireArguments().getInt("mode"));
    }
}
