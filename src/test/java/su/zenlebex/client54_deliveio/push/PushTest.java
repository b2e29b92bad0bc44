package su.zenlebex.client54_deliveio.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db.entity.Contact;
import app.storage.AppStorage;
import app.util2.CrashReports;
import app.util2.NotificationChannels;
import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;

/** Push messages and the notification channels they land in. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private NotificationManager notifications;
    private FCMessagingService push;

    @Before
    public void setUp() {
        CrashReports.initCrashReporting(app);
        notifications = app.getSystemService(NotificationManager.class);
        push = Robolectric.buildService(FCMessagingService.class).create().get();
    }

    private Notification posted(String channel) {
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if (channel.equals(n.getChannelId())) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void channelsCreatedWithTheirSoundsOrNone() {
        App.getPreferences(app).edit().putString("sound:channel:articles", "").apply();
        NotificationChannels.createNotificationChannels(app, null);
        assertEquals(8, notifications.getNotificationChannels().size());
        assertNull(notifications.getNotificationChannel("ADS").getSound());
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.notify_new_preorder),
                notifications.getNotificationChannel("IMPORTANT.PRE_ORDER").getSound());
    }

    @Test
    public void pushMessagesOfEachType() {
        NotificationChannels.createNotificationChannels(app, null);

        push.onMessageReceived(new RemoteMessage.Builder("driver").setMessageId("m1")
                .addData("type", "1").addData("id", "5").addData("title", "Fuel prices").build());
        Contact article = (Contact) AppStorage.getInstance(app).articles.get(5);
        assertEquals("Fuel prices", article.name);
        assertNotNull(posted("ADS"));

        // the order's chat as the service stored it when the driver joined it
        AppStorage.getInstance(app).chatChannels.saveChannel(new su.zenlebex.client54_deliveio.model.ChatChannel(
                "{\"id\":\"12\",\"group\":\"order\",\"me\":{\"id\":\"d1\",\"group\":\"driver\"}}"));
        push.onMessageReceived(new RemoteMessage.Builder("driver")
                .addData("type", "2")
                .addData("channel", "{\"id\":\"12\",\"group\":\"order\"}")
                .addData("sender", "{\"id\":\"op\",\"group\":\"operator\",\"name\":\"Dispatch\"}")
                .addData("message", "{\"id\":\"1\",\"text\":\"Where are you?\",\"timestamp\":100}").build());
        List messages = AppStorage.getInstance(app).chatMessages.getMessagesByChannelId("order|12");
        assertEquals(1, messages.size());
        assertNotNull(posted("IMPORTANT.CHAT_ORDER"));

        push.onMessageReceived(new RemoteMessage.Builder("driver")
                .addData("type", "3").addData("order", "{\"id\":77,\"time\":{\"reservation_human\":\"tomorrow 9:00\"}}").build());
        Notification preOrder = posted("IMPORTANT.PRE_ORDER");
        assertEquals("tomorrow 9:00", preOrder.extras.getString(Notification.EXTRA_TEXT));

        push.onMessageReceived(new RemoteMessage.Builder("driver").setMessageId("m9")
                .addData("gcm.n.e", "1").addData("gcm.n.title", "Hello").addData("gcm.n.body", "Drive safely").build());
        assertTrue(posted("PUSH") != null);
    }
}
