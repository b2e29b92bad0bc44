/*
 * Offers a short list of actions for one chat message, using the channel and message passed in
 * through the fragment arguments. onCreate fills the ArrayAdapter with ActionItem rows, and
 * onCreateView binds that adapter to the list. onItemClick then dispatches on the tapped row's
 * action id: 1 copies the message to the clipboard, and 2 resends it through service2 once
 * getLogin() returns true.
 */
package d7;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Locale;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.ServiceFragment;
import su.zenlebex.client54_deliveio.model.ChatChannel;
import su.zenlebex.client54_deliveio.model.ChatMessage;

public class MessageActionsDialogFragment extends ServiceFragment implements AdapterView.OnItemClickListener {
    /**
     * Holds ActionItem rows, and the list shows each row through ActionItem.toString, which
     * returns its label.
     */
    ArrayAdapter adapter;
    ChatChannel channel;
    ChatMessage message;

    /**
     * Channel and message are stored as arguments rather than fields, so onCreate reads them back
     * even when the fragment is recreated.
     */
    public static MessageActionsDialogFragment newInstance(ChatChannel channel, ChatMessage message) {
        MessageActionsDialogFragment fragment = new MessageActionsDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("channel", channel);
        args.putParcelable("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ArrayAdapter(requireContext(), R.layout.item_list_string);
        Bundle args = getArguments();
        // Without arguments the adapter stays empty and the list shows no actions.
        if(args != null) {
            channel = args.getParcelable("channel");
            message = args.getParcelable("message");
            adapter.add(new ActionItem(1, requireContext().getString(R.string.copy)));
            // Failed messages can be sent again
            if(message.getDeliveryStatus() == 3)
                adapter.add(new ActionItem(2, requireContext().getString(R.string.chat_menu_repeat)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_message_actions_dialog, container, false);
        ListView listView = (ListView)v.findViewById(R.id.actionsList);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        return v;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The fragment is dismissed before the action runs; the action still reads the channel,
        // message and adapter fields, which remain set.
        dismiss();
        ActionItem action = (ActionItem) adapter.getItem(position);
        if(action != null) {
            switch (action.actionId) {
                case 1:
                    // Builds text of the form "[time] sender: text"; Locale.US keeps the
                    // formatting independent of the device locale.
                    String text = String.format(Locale.US, "[%s] %s: %s", message.getFormattedTime(), message.getSenderName(), message.getText());
                    ClipboardManager clipboard = (ClipboardManager)requireContext().getSystemService(Service.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText(requireContext().getString(R.string.message), text));
                    break;
                case 2:
                    // The resend happens only when getLogin() returns true; otherwise the tap just
                    // closes the list.
                    if (getLogin()) {
                        try {
                            service2.sendChatMessage(channel, message, true);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Pairs the numeric id that onItemClick switches on with the text shown in the list.
     */
    public static class ActionItem {
        int actionId;
        String label;

        public ActionItem(int id, String label)
        {
            this.actionId = id;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
