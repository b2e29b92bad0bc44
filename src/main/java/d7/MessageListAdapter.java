/*
 * Backs a RecyclerView of chat messages kept sorted by timestamp, choosing each row's layout by
 * whether the message counts as the user's own or by the sender's group. setMessages, addMessage
 * and removeMessage change the list, and each reports the change through the matching notify call.
 * setChannel and setSenderIdentity supply the state that getItemViewType and bindMessage read. The
 * RecyclerView reference exists only between attach and detach, and setMessages and addMessage use
 * it, so they need the adapter attached. A long press on a row opens MessageActionsDialogFragment
 * through the FragmentManager given to the constructor.
 */
package d7;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.ChatChannel;
import su.zenlebex.client54_deliveio.model.ChatMessage;

public class MessageListAdapter extends RecyclerView.Adapter {

    /**
     * Orders by timestamp and puts messages without one before all timed ones; for example, m1
     * untimed and m2 timed gives -1, so m1 comes first. Two untimed messages compare equal, and
     * because Collections.sort is stable they keep their insertion order.
     */
    private static final Comparator TIME_ORDER_COMPARATOR = new Comparator() {
        public int compareTimes(ChatMessage m1, ChatMessage m2) {
            if(m1.getTimestamp() != null && m2.getTimestamp() != null)
                return m1.getTimestamp().compareTo(m2.getTimestamp());
            if(m1.getTimestamp() != null)
                return 1;
            if(m2.getTimestamp() != null)
                return -1;
            return 0;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareTimes((ChatMessage)o1, (ChatMessage)o2);
        }
    };

    /**
     * The sorted list behind every position; bindMessage and getItemViewType index into it
     * directly.
     */
    List messages = new ArrayList();
    String senderName;
    String senderRole;
    String senderId;
    ChatChannel channel;
    FragmentManager fragmentManager;
    RecyclerView recyclerView;

    public MessageListAdapter(FragmentManager fragmentManager)
    {
        super();
        this.fragmentManager = fragmentManager;
    }

    /**
     * Brings the last item into view in two passes, because the final offset depends on sizes that
     * are known only after layout.
     */
    private void scrollToBottom() {
        final LinearLayoutManager layoutManager = ((LinearLayoutManager)recyclerView.getLayoutManager());
        if(layoutManager == null)
            return;
        final int lastPosition = getItemCount()-1;
        // The first pass puts the last item at the top edge so that it gets laid out and measured.
        layoutManager.scrollToPositionWithOffset(lastPosition, 0);
        // Once measured, align the last item with the bottom edge of the list
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                View lastView  = layoutManager.findViewByPosition(lastPosition);
                if (lastView != null) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) lastView.getLayoutParams();
                    // This offset puts the item's bottom margin at the list's bottom edge; for
                    // example, list height 1000, item 200 and margins 8 and 8 give 1000-200-8-8 =
                    // 784.
                    int itemHeight = recyclerView.getMeasuredHeight() - lastView.getMeasuredHeight() - layoutParams.topMargin - layoutParams.bottomMargin;
                    layoutManager.scrollToPositionWithOffset(lastPosition, itemHeight);
                }
            }
        });
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    public void bindMessage(MessageViewHolder holder, int position) {
        ChatMessage message = (ChatMessage) messages.get(position);
        // Only order-group channels get a background here, chosen by whether the row is view type
        // 0 (own message) or not.
        if(channel != null)
            if("order".equals(channel.getGroup()))
                holder.itemView.setBackgroundResource(getItemViewType(position) == 0 ? R.drawable.background_order_chat_message_me : R.drawable.background_order_chat_message_other);

        holder.message = message;
        holder.text.setText(message.getText().trim());
        holder.senderName.setText(message.getSenderName());
        if(message.getTimestamp() != null) {
            holder.timestamp.setText(message.getFormattedTime());
            holder.timestamp.setVisibility(View.VISIBLE);
        }else
            holder.timestamp.setVisibility(View.GONE);

        // Status 1 shows only the sent indicator, 2 only delivered, 3 only error, and 0 none. Any
        // other status leaves the indicators as a recycled holder last set them.
        switch (message.getDeliveryStatus()) {
            case 0:
                if(holder.errorIndicator != null)
                    holder.errorIndicator.setVisibility(View.GONE);
                if(holder.sentIndicator != null)
                    holder.sentIndicator.setVisibility(View.GONE);
                if(holder.deliveredIndicator != null)
                    holder.deliveredIndicator.setVisibility(View.GONE);
                break;
            case 1:
                if(holder.errorIndicator != null)
                    holder.errorIndicator.setVisibility(View.GONE);
                if(holder.sentIndicator != null)
                    holder.sentIndicator.setVisibility(View.VISIBLE);
                if(holder.deliveredIndicator != null)
                    holder.deliveredIndicator.setVisibility(View.GONE);
                break;
            case 2:
                if(holder.errorIndicator != null)
                    holder.errorIndicator.setVisibility(View.GONE);
                if(holder.sentIndicator != null)
                    holder.sentIndicator.setVisibility(View.GONE);
                if(holder.deliveredIndicator != null)
                    holder.deliveredIndicator.setVisibility(View.VISIBLE);
                break;
            case 3:
                if(holder.errorIndicator != null)
                    holder.errorIndicator.setVisibility(View.VISIBLE);
                if(holder.sentIndicator != null)
                    holder.sentIndicator.setVisibility(View.GONE);
                if(holder.deliveredIndicator != null)
                    holder.deliveredIndicator.setVisibility(View.GONE);
                break;
        }

        // Returning the result of showMessageActions marks the long press as handled once the
        // dialog has been added.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return showMessageActions(message);
            }
        });
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Turns the value from getItemViewType into a layout, and any unknown type gets the
        // own-message layout.
        int iLayout;
        // 0 - own message, 1 - operator, 2 - client, 3 - driver
        switch (viewType) {
            case 1: iLayout=R.layout.item_message_operator; break;
            case 2: iLayout=R.layout.item_message_client; break;
            case 3: iLayout=R.layout.item_message_driver; break;
            case 0: default: iLayout=R.layout.item_message_me; break;
        }
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(iLayout, parent, false);
        MessageViewHolder holder = new MessageViewHolder(v);
        return holder;
    }

    public boolean showMessageActions(ChatMessage message) {
        if(message == null)
            return false;

        // A null message returns false before this point, so the long press is not consumed when
        // there is nothing to act on.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(MessageActionsDialogFragment.newInstance(channel, message), "MessageActionsDialogFragment");
        ft.commit();
        return true;
    }

    public void removeMessage(String messageId) {
        // A probe that holds only the global id; indexOf finds whichever entry ChatMessage.equals
        // reports as equal to it, and no match returns early.
        ChatMessage message = new ChatMessage();
        message.setGlobalId(messageId);
        int index = messages.indexOf(message);
        if(index < 0)
            return;
        // Counted before removal from the position after the removed one to the old end, e.g.
        // size 5 and index 2 gives 2.
        int itemsToShift = messages.size() - index - 1;
        messages.remove(index);
        notifyItemRemoved(index);
        // Rebinds the rows that moved up one position after the removal.
        notifyItemRangeChanged(index, itemsToShift);
    }

    public void setChannel(ChatChannel channel) {
        this.channel = channel;
    }

    public void setSenderIdentity(String senderRole, String senderId, String senderName) {
        this.senderRole = senderRole;
        this.senderName = senderName;
        this.senderId = senderId;
    }

    /**
     * Replaces the adapter's own list contents with the given items, then does a full refresh,
     * jumps to the bottom and replays the layout animation.
     */
    public void setMessages(List messages) {
        this.messages.clear();
        this.messages.addAll(messages);
        notifyDataSetChanged();
        scrollToBottom();
        recyclerView.scheduleLayoutAnimation();
    }

    public void addMessage(ChatMessage message) {
        if(!messages.contains(message))
        {
            LinearLayoutManager layoutManager = ((LinearLayoutManager)recyclerView.getLayoutManager());
            // Computed before the add, so the list auto-scrolls only if the last item was visible:
            // with 10 messages and last visible position 9 it follows the new one, but at position
            // 5 it stays put.
            boolean scrollToBottom = layoutManager != null && layoutManager.findLastVisibleItemPosition() == messages.size()-1;
            messages.add(message);
            // Sorting after the append can place an older message anywhere, so its position is
            // looked up afterwards instead of assuming the end.
            Collections.sort(messages, TIME_ORDER_COMPARATOR);

            int messageIndex = messages.indexOf(message);
            notifyItemInserted(messageIndex);
            if(scrollToBottom)
                scrollToBottom();
        }else {
            // The message is already present, so the stored object is updated in place from the
            // incoming one's JSON; the list keeps the same instance and the row is rebound.
            int messgeIndex = messages.indexOf(message);
            ChatMessage internalMessage = (ChatMessage) messages.get(messgeIndex);
            // Skipped when isDuplicateOf holds. Otherwise the update applies only to own-message
            // rows or when the delivery status is unchanged, so another sender's status change is
            // not taken from here.
            if(!internalMessage.isDuplicateOf(message))
                if(getItemViewType(messgeIndex) == 0 || internalMessage.getDeliveryStatus() == message.getDeliveryStatus()) {
                    ((ChatMessage)messages.get(messgeIndex)).fromJson(message.toJson());
                    notifyItemChanged(messgeIndex);
                }
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 marks the user's own message: no sender, or a sender in senderRole's group that
        // matches senderId or senderName, or any sender of that group in an order channel.
        // Otherwise the sender's group gives 1 for operator, 2 for client and 3 for driver, and
        // anything else falls back to 0.
        ChatMessage message = (ChatMessage)messages.get(position);
        if(message == null || message.getSender() == null)
            return 0;

        if(senderRole != null && senderRole.equals(message.getSender().getGroup())) {
            if(senderId != null && senderId.equals(message.getSender().getId()))
                return 0;
            if(senderName != null && senderName.equals(message.getSender().getDisplayName()))
                return 0;
            // With senderRole "driver", a driver message with a different id and name is type 0 in
            // an order channel but type 3 elsewhere.
            if("order".equals(channel.getGroup()))
                return 0;
        }

        // This local shadows the senderRole field; from here on it holds the message sender's
        // group.
        String senderRole = message.getSender().getGroup();
        switch (senderRole) {
            case "operator": return 1;
            case "client": return 2;
            case "driver": return 3;
            default: return 0;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMessage((MessageViewHolder) holder, position);
    }

    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        public TextView timestamp;
        public TextView text;
        public TextView senderName;
        public TextView sentIndicator;
        public TextView deliveredIndicator;
        public TextView errorIndicator;
        public ChatMessage message;

        public MessageViewHolder(View v) {
            super(v);

            // findViewById returns null for ids that a layout does not contain, which is why
            // bindMessage checks the indicator views before using them.
            timestamp = (TextView) v.findViewById(R.id.timestamp);
            senderName = (TextView) v.findViewById(R.id.name);
            text = (TextView) v.findViewById(R.id.text);
            sentIndicator = (TextView) v.findViewById(R.id.sent);
            deliveredIndicator = (TextView)v.findViewById(R.id.delivered);
            errorIndicator = (TextView)v.findViewById(R.id.error);
        }
    }
}
