package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db.entity.ChatEntity;
import app.db.entity.Contact;
import app.util2.CrashReports;
import su.zenlebex.client54_deliveio.model.Article;
import su.zenlebex.client54_deliveio.model.ChatChannel;
import su.zenlebex.client54_deliveio.model.ChatMessage;
import su.zenlebex.client54_deliveio.model.GlobalExtra;
import su.zenlebex.client54_deliveio.model.Order;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private AppStorage storage;

    @Before
    public void open() {
        CrashReports.initCrashReporting(app);
        storage = AppStorage.getInstance(app);
    }

    @Test
    public void orderKeptAcrossReopen() {
        Order order = new Order("{\"orderId\":42,\"attributes\":{\"status\":2,\"isActive\":true,"
                + "\"client\":{\"name\":\"Ann\"},\"tariff\":{\"id\":5,\"farePerKm\":\"20\"}}}");
        storage.generalStorage.updateOrder(order);
        storage.generalStorage.updateOrder(new Order("{\"orderId\":43,\"attributes\":{\"status\":1}}"));

        // another context opens the same database anew, as the app does after a restart
        AppStorage reopened = AppStorage.getInstance(new ContextWrapper(app));
        Order found = reopened.generalStorage.findOrderById(42);
        assertEquals("Ann", found.getClient().getName());
        assertEquals(5, found.getRate().getId());
        assertEquals(Integer.valueOf(42), reopened.generalStorage.findActiveOrder().getId());

        reopened.generalStorage.changeOrderId(43, 44);
        assertNull(storage.generalStorage.findOrderById(43));
        assertEquals(Integer.valueOf(1), storage.generalStorage.findOrderById(44).getStatus());
    }

    @Test
    public void chatChannelsAndMessages() throws Exception {
        ChatChannel channel = new ChatChannel(new JSONObject("{\"id\":\"7\",\"group\":\"order\",\"me\":{\"id\":\"d1\",\"group\":\"driver\"}}"));
        storage.chatChannels.saveChannel(channel);
        assertEquals("order|7", storage.chatChannels.getChannel("order|7").getKey());
        assertEquals("global|5", storage.chatChannels.getChannel("global|5").getKey());

        ChatMessage mine = new ChatMessage(new JSONObject("{\"id\":\"1\",\"text\":\"hello\",\"timestamp\":100,"
                + "\"sender\":{\"id\":\"d1\",\"group\":\"driver\"}}"));
        mine.setChannelId((String) channel.getKey());
        ChatMessage theirs = new ChatMessage(new JSONObject("{\"id\":\"2\",\"text\":\"hi\",\"timestamp\":200,"
                + "\"sender\":{\"id\":\"op\",\"group\":\"operator\"}}"));
        theirs.setChannelId((String) channel.getKey());
        storage.chatMessages.replaceMessage((String) mine.getKey(), mine);
        storage.chatMessages.replaceMessage((String) theirs.getKey(), theirs);

        List<ChatMessage> messages = storage.chatMessages.getMessagesOfChannel(channel);
        assertEquals(2, messages.size());
        assertEquals("hello", messages.get(0).getText());
        List<ChatMessage> unread = storage.chatMessages.getUnreadMessages(channel);
        assertEquals(1, unread.size());
        assertEquals("hi", unread.get(0).getText());

        // one unsent message a channel, taken out again when sent
        assertTrue(storage.chatMessages.addIfAbsent(new ChatMessage(channel, "later")));
        assertFalse(storage.chatMessages.addIfAbsent(new ChatMessage(channel, "later 2")));
        assertEquals("later", storage.chatMessages.pollMessage((String) channel.getKey()).getText());
        assertNull(storage.chatMessages.findUnsent((String) channel.getKey()));
    }

    @Test
    public void articlesAndExtras() throws Exception {
        storage.articles.save(new Article(1, "Old", "1000", 0).data);
        storage.articles.save(new Article(2, "New", "2000", 0).data);
        storage.articles.setChecked(1, true);
        List<Contact> articles = storage.articles.getAll();
        assertEquals(2, articles.size());
        assertTrue(((Contact) storage.articles.get(1)).active);
        storage.articles.markAllChecked();
        assertTrue(((Contact) storage.articles.get(2)).active);

        storage.extras.save(new GlobalExtra(new JSONObject("{\"id\":3,\"name\":\"Bag\",\"price\":\"15\"}")).data);
        assertEquals("Bag", new GlobalExtra((app.db.entity.FilterEntity) storage.extras.get(3)).getName());
        storage.extras.clear();
        assertNotNull(storage.extras.getAll());
        assertEquals(0, storage.extras.getAll().size());
    }
}
