package su.zenlebex.client54_deliveio.foreground.authorized.orders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.Order;

/** The assigned orders and the pre-orders, each listed in its tab, one opened from the list. */
@RunWith(RobolectricTestRunner.class)
public class OrderListsTest extends OrdersTestBase {

    static ListView list(Fragment screen) {
        return screen.getView().findViewById(R.id.ordersList);
    }

    @Test
    public void anAssignedOrderIsListedInItsTabAndOpened() throws Exception {
        service.storage.generalStorage.save(new Order(
                "{\"orderId\":41,\"attributes\":{\"status\":2,\"isAssigned\":true,\"from\":{\"street\":\"Oak St\"}}}").data);
        Fragment screen = open(R.id.assignedOrdersFragment, null);
        waitFor(() -> list(screen).getAdapter().getCount() == 1);

        shadowOf(list(screen)).performItemClick(0);
        waitFor(() -> current() instanceof OrderFragment);
        assertEquals(41, current().requireArguments().getInt("orderId"));
    }

    @Test
    public void aPreOrderFromTheServerIsListedAndOpensItsOffer() throws Exception {
        Fragment screen = open(R.id.preOrdersFragment, null);
        server.send("$RO;60;20.12 10:00;;7;Elm St");
        server.send("$RESORDS;1");
        waitFor(() -> list(screen).getAdapter().getCount() == 1);

        shadowOf(list(screen)).performItemClick(0);
        waitFor(() -> current() instanceof OrderAskFragment);
        assertEquals(3, current().requireArguments().getInt("mode"));
        assertEquals(60, (int) ((Order) current().requireArguments().getParcelable("order")).getId());
    }
}
