package notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util2.NotificationChannels;
import su.zenlebex.client54_deliveio.foreground.MainActivity;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.service.SkatService;

/** The notifications the service shows for an order offer, a pre-order and GPS switched off. */
@RunWith(RobolectricTestRunner.class)
public class OrderNotificationsTest {
    private Notification only(NotificationManager manager, String channel) {
        Notification found = null;
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (channel.equals(n.getChannelId())) {
                found = n;
            }
        }
        return found;
    }

    private Intent opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void offerPreOrderAndGpsOffOpenTheirScreens() {
        SkatService service = Robolectric.buildService(SkatService.class).create().get();
        NotificationChannels.createNotificationChannels(service, null);
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        Order offer = new Order("{\"orderId\":31,\"attributes\":{\"status\":1,\"from\":\"Main St 5\"}}");

        service.addPendingOrder(offer, 1, System.currentTimeMillis() + 15000);
        Notification n = only(manager, "INCOMING_ORDERS");
        assertEquals(MainActivity.class.getName(), opens(n).getComponent().getClassName());
        service.removePendingOrder(31);
        assertNull(only(manager, "INCOMING_ORDERS"));

        Order preOrder = new Order("{\"orderId\":32,\"attributes\":{\"status\":53,\"from\":\"Main St 7\"}}");
        service.addPendingOrder(preOrder, 2, System.currentTimeMillis() + 60000);
        assertEquals(MainActivity.class.getName(), opens(only(manager, "IMPORTANT.PRE_ORDER")).getComponent().getClassName());

        shadowOf(service.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        service.onGnssChanged();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, opens(only(manager, "ALERT")).getAction());
        shadowOf(service.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        service.onGnssChanged();
        assertNull(only(manager, "ALERT"));
    }
}
