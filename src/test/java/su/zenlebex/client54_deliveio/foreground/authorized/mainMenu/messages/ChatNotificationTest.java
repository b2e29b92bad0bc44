package su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.MainActivity;
import su.zenlebex.client54_deliveio.foreground.authorized.PostingResultReceiver;
import su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.ScreenFixture;

/** A chat message that arrives while its chat is not open: the notification opens that chat and its reply is sent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingResultReceiver.class)
public class ChatNotificationTest extends ScreenFixture {

    private Notification chatNotification() {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if ("IMPORTANT.CHAT_ORDER".equals(n.getChannelId())) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void anOrderMessageIsNotifiedOpensItsChatAndTheTypedReplyIsSent() throws Exception {
        server.send("$CHATMSG;{\"channel\":{\"id\":\"41\",\"group\":\"order\"},"
                + "\"message\":{\"id\":\"m1\",\"text\":\"Where are you?\"},\"sender\":{\"id\":\"c1\",\"name\":\"Anna\",\"group\":\"client\"}}");
        waitFor(() -> chatNotification() != null);
        Notification n = chatNotification();

        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        int[] path = opens.getIntArrayExtra("android-support-nav:controller:deepLinkIds");
        assertEquals(R.id.orderChatChannelFragment, path[path.length - 1]);
        Bundle args = opens.getBundleExtra("android-support-nav:controller:deepLinkExtras");
        assertEquals(41, args.getInt("orderId"));

        Notification.Action reply = n.actions[0];
        Bundle typed = new Bundle();
        typed.putCharSequence("chat.input.reply", "Two minutes");
        Intent fill = new Intent();
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fill, typed);
        shadowOf(app).clearStartedServices();
        reply.actionIntent.send(app, 0, fill);
        Intent toService = shadowOf(app).getNextStartedService();
        assertNotNull(toService);
        assertEquals("chat.reply", toService.getAction());
        serviceController.withIntent(toService).startCommand(0, 2);

        String receipt = awaitRaw("CHATRCV");
        assertTrue(receipt, receipt.contains("\"m1\""));
        String init = awaitRaw("CHATINIT");
        assertTrue(init, init.contains("\"41\""));
        assertEquals(null, chatNotification());
        assertTrue(service.storage.chatMessages.findUnsent("order|41").getText().equals("Two minutes"));
    }

    @Test
    public void eachOrderChatsNotificationRepliesToItsOwnChat() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (String id : new String[] {"41", "42"}) {
            server.send("$CHATMSG;{\"channel\":{\"id\":\"" + id + "\",\"group\":\"order\"},\"message\":{\"id\":\"m" + id
                    + "\",\"text\":\"Hi\"},\"sender\":{\"id\":\"c1\",\"name\":\"Anna\",\"group\":\"client\"}}");
        }
        waitFor(() -> shadowOf(manager).getAllNotifications().stream()
                .filter(n -> "IMPORTANT.CHAT_ORDER".equals(n.getChannelId())).count() == 2);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if ("IMPORTANT.CHAT_ORDER".equals(n.getChannelId())) {
                Bundle args = shadowOf(n.contentIntent).getSavedIntent().getBundleExtra("android-support-nav:controller:deepLinkExtras");
                Intent reply = shadowOf(n.actions[0].actionIntent).getSavedIntent();
                assertEquals("order|" + args.getInt("orderId"), reply.getStringExtra("chat.id"));
            }
        }
    }
}
