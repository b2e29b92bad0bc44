package su.zenlebex.client54_deliveio.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.push.FCMessagingService;

/**
 * The push token posted to the relay (push-relay.example, a stand-in here) as FCMessagingService does once Firebase
 * hands it the token: sent when it changes, not again while it is the same.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the stand-in's TLS is the JDK's own
public class PushTokenTest {
    private static final String RELAY = "push-relay.example/devices/add";

    @Test
    public void tokenSentWhenItChangesAndNotAgainWhileTheSame() throws Exception {
        SharedPreferences prefs = App.getDefaultPreferences();
        prefs.edit().putString("mainServer", "127.0.0.1").putString("mainPort", "1050").commit();
        try (HttpsStandIn relay = new HttpsStandIn()) {
            relay.bodies.put(RELAY, "{\"status\":\"ok\"}");

            FCMessagingService.sendPushToken(RuntimeEnvironment.getApplication(), "token-1");
            Host.waitFor(() -> prefs.getString("broadcastDataSent", "").contains("token-1"), 10000);
            assertEquals(1, relay.requests.size());
            FCMessagingService.sendPushToken(RuntimeEnvironment.getApplication(), "token-1");
            FCMessagingService.sendPushToken(RuntimeEnvironment.getApplication(), "token-2");
            Host.waitFor(() -> prefs.getString("broadcastDataSent", "").contains("token-2"), 10000);

            assertEquals(2, relay.requests.size());
            assertEquals(RELAY, relay.requests.get(1));
            assertTrue(relay.posted.get(0).contains("token-1"));
            assertTrue(relay.posted.get(0).contains("127.0.0.1:1050"));
            assertTrue(relay.posted.get(1).contains("token-2"));
        }
    }
}
