package su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.messages;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.authorized.PostingResultReceiver;
import su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.ScreenFixture;

/** The global chat in the panel: the server's messages listed, typed, template and to-one-driver messages sent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingResultReceiver.class)
public class GlobalChatTest extends ScreenFixture {

    /** The texts the message list shows, laid out as on a screen. */
    static List<String> shown(View root) {
        RecyclerView list = root.findViewById(R.id.messagesList);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return texts;
    }

    private void pickTemplate(GlobalChatChannelFragment screen, int position) {
        TemplatesDialogFragment dialog = (TemplatesDialogFragment) screen.getChildFragmentManager().findFragmentByTag("templates");
        ListView list = dialog.requireDialog().findViewById(R.id.templatesList);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    @Test
    public void listsTheServersMessagesAndSendsTypedOnesToAllOrToOneDriver() throws Exception {
        GlobalChatChannelFragment screen = open(R.id.globalChatChannelFragment, null);
        server.send("$SMS;0;(Dispatch) Hello drivers");
        server.await("$SMSOK");
        waitFor(() -> shown(screen.requireView()).contains("Hello drivers"));

        click(R.id.chatSendButton);
        ((EditText) view(R.id.messageText)).setText("Stuck in traffic");
        click(R.id.send);
        server.await("$SMS;0;Stuck in traffic");
        assertTrue(activity.getCurrentPanelFragment() instanceof GlobalChatChannelFragment);
        server.send("$SMSOK");
        waitFor(() -> shown(screen.requireView()).equals(Arrays.asList("Hello drivers", "Stuck in traffic")));

        click(R.id.chatSendButton);
        click(R.id.recipientDriver);
        ((EditText) view(R.id.driverCodeText)).setText("77");
        ((EditText) view(R.id.messageText)).setText("Take my order?");
        click(R.id.send);
        server.await("$SMS;77;Take my order?");
    }

    @Test
    public void withTemplatesOnlyTheWriterIsClosedAndAPickedTemplateIsSent() throws Exception {
        App.getDefaultPreferences().edit().putString("chat_templates_only", "1").commit();
        server.send("$SMSTMPLTS;On my way;Late 5 min");
        waitFor(() -> service.smsTemplates.size() == 2);
        GlobalChatChannelFragment screen = open(R.id.globalChatChannelFragment, null);
        assertFalse(view(R.id.chatSendButton).isEnabled());

        click(R.id.selectTemplate);
        pickTemplate(screen, 1);
        server.await("$SMS;0;Late 5 min");
        waitFor(() -> shown(screen.requireView()).contains("Late 5 min"));
    }
}
