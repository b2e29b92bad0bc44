package su.zenlebex.client54_deliveio.foreground.authorized.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.authorized.PostingResultReceiver;
import su.zenlebex.client54_deliveio.foreground.authorized.orders.chat.OrderChatChannelFragment;
import su.zenlebex.client54_deliveio.model.ChatChannel;
import su.zenlebex.client54_deliveio.model.ChatMessage;

/** An order's chat, opened from the order screen: its messages listed and sent, their actions, read receipts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingResultReceiver.class)
public class OrderChatTest extends OrdersTestBase {
    static final String CLIENT = "{\"id\":\"c1\",\"name\":\"Anna\",\"group\":\"client\"}";
    static final String SUBSCRIBED = "$CHATSUBSCR;{\"channel\":{\"id\":\"31\",\"group\":\"order\"},"
            + "\"sender\":{\"id\":\"d7\",\"name\":\"7\",\"group\":\"driver\"}}";

    /** A message of an order's channel as the server pushes it, a minute old. */
    static String message(int orderId, String id, String text) {
        return "$CHATMSG;{\"channel\":{\"id\":\"" + orderId + "\",\"group\":\"order\"},\"message\":{\"id\":\"" + id
                + "\",\"text\":\"" + text + "\",\"timestamp\":" + (System.currentTimeMillis() / 1000 - 60) + "},\"sender\":" + CLIENT + "}";
    }

    /** The message rows of the chat, laid out as on a screen. */
    static List<View> rows(Fragment chat) {
        RecyclerView list = chat.requireView().findViewById(R.id.messagesList);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static List<String> shown(Fragment chat) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(chat)) {
            texts.add(((TextView) row.findViewById(R.id.text)).getText().toString());
        }
        return texts;
    }

    static boolean marked(View row, int indicator) {
        return row.findViewById(indicator).getVisibility() == View.VISIBLE;
    }

    /** The screen of an offer with a chat, accepted and confirmed by the server. */
    Fragment confirmedOrder() throws Exception {
        server.send("$USR_JSON;{\"code\":\"7\",\"name\":\"Ivan Petrov\"}");
        server.send("$RTS;1;7|City|20|0|5|50|100|5|0|0|0|0|0|1");
        offer("{\"orderId\":31,\"attributes\":{\"status\":1,\"has_chat\":true,\"tariff\":{\"id\":7},"
                + "\"from\":{\"street\":\"Main St\",\"house\":\"5\"}}}").getView().findViewById(R.id.timeButton1).performClick();
        await("$CFRM;31;5");
        server.send("$CFRM;31;5");
        server.send("$ORDST;31;2");
        Fragment[] screen = new Fragment[1];
        waitFor(() -> current() instanceof OrderFragment
                && (screen[0] = current().getChildFragmentManager().getPrimaryNavigationFragment()) != null);
        return screen[0];
    }

    /** The order screen's chat button opens the order's chat. */
    OrderChatChannelFragment openChat(Fragment orderScreen) throws Exception {
        orderScreen.requireView().findViewById(R.id.orderChatButton).performClick();
        waitFor(() -> current() instanceof OrderChatChannelFragment);
        return (OrderChatChannelFragment) current();
    }

    /** Types and sends a message; the channel is joined first, then the message goes out; its request line. */
    String send(OrderChatChannelFragment chat, String text) throws Exception {
        ((EditText) chat.requireView().findViewById(R.id.messageEditText)).setText(text);
        chat.requireView().findViewById(R.id.sendMessageButton).performClick();
        assertTrue(await("$;;CHATINIT;").contains("{\"id\":\"31\",\"group\":\"order\"}"));
        server.send(SUBSCRIBED);
        String request = await("$;");
        assertTrue(request, request.contains(";CHATSEND;") && request.contains("\"text\":\"" + text + "\""));
        return request.split(";")[1];
    }

    @Test
    public void listsTheOrdersOwnMessagesAndSendsOne() throws Exception {
        server.send(message(32, "m0", "For another order"));
        OrderChatChannelFragment chat = openChat(confirmedOrder());
        server.send(message(31, "m1", "Where are you?"));
        waitFor(() -> shown(chat).equals(Arrays.asList("Where are you?")));

        String number = send(chat, "At the door");
        server.send("$;" + number + ";CHATSEND;;{\"message\":{\"id\":\"m2\",\"text\":\"At the door\",\"timestamp\":"
                + System.currentTimeMillis() / 1000 + "}}");
        waitFor(() -> shown(chat).equals(Arrays.asList("Where are you?", "At the door")) && marked(rows(chat).get(1), R.id.sent));
    }

    @Test
    public void openingTheChatSendsAReceiptForEachMessageAndItsAnswerMarksItRead() throws Exception {
        Fragment orderScreen = confirmedOrder();
        server.send(message(31, "m1", "Where are you?"));
        server.send(message(31, "m2", "Call me"));
        waitFor(() -> service.storage.chatMessages.getAll().size() == 2);

        OrderChatChannelFragment chat = openChat(orderScreen);
        String first = await("$;");
        String second = await("$;");
        assertTrue(first, first.contains(";CHATRCV;") && second.contains(";CHATRCV;"));
        assertTrue(first + second, (first + second).contains("\"id\":\"m1\"") && (first + second).contains("\"id\":\"m2\""));
        server.send("$;" + first.split(";")[1] + ";CHATRCV;;{}");
        server.send("$;" + second.split(";")[1] + ";CHATRCV;;{}");
        waitFor(() -> service.storage.chatMessages.getMessagesOfChannel(new ChatChannel("31", "order")).stream()
                .allMatch(m -> ((ChatMessage) m).getDeliveryStatus() == 2));
        assertEquals(2, shown(chat).size());
    }

    /** The actions of the message in that row, as a long press offers them. */
    ListView actions(OrderChatChannelFragment chat, int row) {
        rows(chat).get(row).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment list = chat.getChildFragmentManager().findFragmentByTag("MessagesListFragment");
        DialogFragment dialog = (DialogFragment) list.getChildFragmentManager().findFragmentByTag("MessageActionsDialogFragment");
        return dialog.requireDialog().findViewById(R.id.actionsList);
    }

    static void pick(ListView actions, int position) {
        actions.performItemClick(actions.getAdapter().getView(position, null, actions), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aMessageIsCopiedAndAFailedOneIsSentAgain() throws Exception {
        OrderChatChannelFragment chat = openChat(confirmedOrder());
        server.send(message(31, "m1", "Where are you?"));
        waitFor(() -> shown(chat).size() == 1);
        ListView received = actions(chat, 0);
        assertEquals(1, received.getAdapter().getCount());
        pick(received, 0);
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("[") && copied.endsWith("] Anna: Where are you?"));

        String number = send(chat, "At the door");
        server.send("$;" + number + ";CHATSEND;ChannelError;[]");
        waitFor(() -> shown(chat).size() == 2 && marked(rows(chat).get(1), R.id.error));
        ListView failed = actions(chat, 1);
        assertEquals(2, failed.getAdapter().getCount());
        pick(failed, 1);
        assertTrue(await("$;;CHATINIT;").contains("{\"id\":\"31\",\"group\":\"order\"}"));
        server.send(SUBSCRIBED);
        String again = await("$;");
        assertTrue(again, again.contains(";CHATSEND;") && again.contains("\"text\":\"At the door\""));
    }
}
