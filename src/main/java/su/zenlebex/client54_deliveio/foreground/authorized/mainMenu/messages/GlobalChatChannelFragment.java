/*
 * Shows the global chat screen. It embeds a message list for the global channel and offers two
 * buttons: one navigates to the compose screen, the other fetches reply templates from the bound
 * service and opens a picker. The compose button is disabled when the "chat_templates_only"
 * preference is "1". A template picked in the dialog comes back through onTemplateSelected and is
 * sent straight away to operators, with recipient 0 and the global channel left unchanged.
 */
package su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.messages;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import d7.MessagesListFragment;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;
import su.zenlebex.client54_deliveio.model.ChatChannel;
import su.zenlebex.client54_deliveio.model.ChatMessage;

public class GlobalChatChannelFragment extends BaseFragment implements TemplatesDialogFragment.TemplateSelectionListener {
    View rootView;
    MessagesListFragment messagesListFragment;
    /**
     * The channel handed to the embedded message list; it is created once for each instance of
     * this fragment.
     */
    ChatChannel chatChannel = ChatChannel.createGlobal();
    boolean templatesOnly = false;

    public void openTemplates() {
        // Returns early, and shows no dialog, when checkServiceReady reports false.
        if (!checkServiceReady()) return;
        List<String> tpl = null;
        try {
            // If the remote call throws, tpl stays null and no dialog appears, so a failed fetch
            // shows nothing beyond the stack trace.
            tpl = service.getChatTemplates();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (tpl != null) {
            // The dialog is shown through the child fragment manager, so its parent fragment is
            // this one; that is how the chosen template reaches onTemplateSelected.
            TemplatesDialogFragment.newInstance((ArrayList<String>) tpl).show(getChildFragmentManager(), "templates");
        }
    }

    public void openWriteMessage() {
        navigate(R.id.action_messagesFragment_to_writeMessageFragment);
    }

    /**
     * Recipient 1 sends to one driver by setting driverCode as the channel id; any other value
     * keeps the plain global channel. A fresh channel is built on each call, so setId never
     * changes the chatChannel field used by the list.
     */
    public void sendMessage(String message, int recipient, String driverCode) {
        if (service == null) return;
        ChatChannel channel = ChatChannel.createGlobal();
        if (recipient == 1) {
            channel.setId(driverCode);
        }
        ChatMessage chatMessage = new ChatMessage(channel, message);
        try {
            service.sendChatMessage(channel, chatMessage, false);
        } catch (RemoteException e) {
            e.printStackTrace();
            // After the fragment is detached getContext returns null, so the failure toast is
            // skipped then.
            if (getContext() != null) {
                Toast.makeText(getContext(), "Message was not sent, please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onTemplateSelected(String template) {
        sendMessage(template, 0, null);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the exact stored string "1" turns on templates-only mode; a missing key falls back
        // to "0".
        templatesOnly = String.valueOf("1").equals(prefs.getString("chat_templates_only", "0"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_global_chat_channel, container, false);
        Button button = rootView.findViewById(R.id.chatSendButton);
        // In templates-only mode the compose button is disabled, which leaves the template picker
        // as the only way to send.
        button.setEnabled(!templatesOnly);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWriteMessage();
            }
        });
        Button selectTemplate = rootView.findViewById(R.id.selectTemplate);
        selectTemplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTemplates();
            }
        });

        // The child is looked up by tag first so that, after recreation, the restored list is
        // reused instead of a second one being added.
        messagesListFragment = (MessagesListFragment) getChildFragmentManager().findFragmentByTag("MessagesListFragment");
        if (messagesListFragment == null) {
            messagesListFragment = MessagesListFragment.newInstance(chatChannel);
            FragmentTransaction tr = getChildFragmentManager().beginTransaction();
            tr.replace(R.id.messagesListFragment, messagesListFragment, "MessagesListFragment");
            tr.commit();
        }
        return rootView;
    }
}
