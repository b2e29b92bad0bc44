/*
 * Presents a ChatEntity row as a chat message in a channel, with an id, text, timestamp, delivery
 * status and an optional sender ChannelRef. Its key is built from the channel id and message id
 * through ChatEntity.makeKey. setId, setChannelId and the end of fromJson refresh that key. JSON
 * timestamps are whole seconds and are passed through DateUtils.toLocalTimestamp on read and
 * toServerTimestamp on write, while the entity holds milliseconds. Sender access goes through
 * ChatMember wrappers around the stored ChannelRef, so reading and updating a sender touches the
 * entity directly.
 */
package su.zenlebex.client54_deliveio.model;

import android.os.Parcelable;

import app.db.entity.ChatEntity;
import util.DateUtils;
import app.util2.ParcelableCreatorFactory;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage extends Model<ChatEntity> {
    public static final Parcelable.Creator<ChatMessage> CREATOR = new ParcelableCreatorFactory().createCreator(ChatMessage.class);

    public ChatMessage() {
        super();
        data = new ChatEntity();
    }

    public ChatMessage(ChatEntity chatEntity) { super(); data = chatEntity; }

    public ChatMessage(String id) {
        super();
        data = new ChatEntity();
        fromString(id);
    }

    public ChatMessage(JSONObject json) {
        super();
        data = new ChatEntity();
        fromJson(json);
    }

    /**
     * A null channel leaves the channel id unset. Otherwise the channel's key becomes this
     * message's channel id and the message key is rebuilt.
     */
    public ChatMessage(ChatChannel channel, String text) {
        super();
        data = new ChatEntity();
        if (channel != null) {
            setChannelId((String) channel.getKey());
        }
        setText(text);
    }

    public void setSender(ChatMember member) {
        if (member == null) {
            data.channelRef = null;
        } else {
            data.channelRef = member.data;
        }
    }

    /**
     * Returns true only when keys, delivery status, text, stored timestamp and sender key all
     * match. A null text or sender on either side gives false, as does a null stored timestamp on
     * this message. The other message's timestamp is read through getTimestamp, which replaces
     * null with the current time.
     */
    public boolean isDuplicateOf(ChatMessage msg) {
        if (!this.equals(msg)) {
            return false;
        }

        if (this.getDeliveryStatus() != msg.getDeliveryStatus()) {
            return false;
        }

        if ((data.author == null) && (msg.getText() != null)) {
            return false;
        } else if (msg.getText() == null) {
            return false;
        } else if (!this.data.author.equals(msg.getText())) {
            return false;
        }

        if ((data.timestamp == null) && (msg.getTimestamp() != null)) {
            return false;
        } else if (msg.getTimestamp() == null) {
            return false;
        } else if (!this.data.timestamp.equals(msg.getTimestamp())) {
            return false;
        }

        if ((data.channelRef == null) && (msg.getSender() != null)) {
            return false;
        } else if (msg.getSender() == null) {
            return false;
        } else if (!this.data.channelRef.key.equals(msg.getSender().getKey())) {
            return false;
        }

        return true;
    }

    public void setText(String text) {
        data.author = text;
    }

    public void setTimestamp(Long tms) {
        data.timestamp = tms;
    }

    @Override
    public JSONObject toJson() {
        return toJsonPartial(false);
    }

    @Override
    public void fromJson(JSONObject json) {
        try {
            if (json.has("id") && !json.isNull("id")) {
                setId(json.getString("id"));
            }
            if (json.has("channelId") && !json.isNull("channelId")) {
                setChannelId(json.getString("channelId"));
            }
            if (json.has("globalId") && !json.isNull("globalId")) {
                setGlobalId(json.getString("globalId"));
            }
            if (json.has("timestamp") && !json.isNull("timestamp")) {
                // Seconds from JSON are turned into milliseconds before conversion; for example
                // 1700 becomes 1700000 and is then passed to DateUtils.toLocalTimestamp.
                setTimestamp(DateUtils.toLocalTimestamp(json.getLong("timestamp") * 1000));
            }
            if (json.has("text") && !json.isNull("text")) {
                setText(json.getString("text"));
            }
            if (json.has("deliveryStatus") && !json.isNull("deliveryStatus")) {
                setDeliveryStatus(json.getInt("deliveryStatus"));
            }
            if (json.has("sender") && !json.isNull("sender")) {
                // An existing sender is updated in place, because getSender wraps the same
                // ChannelRef this message holds. A new member is attached only when none exists
                // yet.
                if (getSender() != null) {
                    getSender().fromJson(json.getJSONObject("sender"));
                } else {
                    setSender(new ChatMember(json.getJSONObject("sender")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateGlobalId();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ChatMessage) {
            return getKey().equals(((ChatMessage) o).getKey());
        }
        return false;
    }

    /**
     * With toDb true, globalId, channelId, deliveryStatus and sender are omitted. A deliveryStatus
     * of 0 is omitted in both modes.
     */
    public JSONObject toJsonPartial(boolean toDb) {
        JSONObject json = new JSONObject();

        try {
            if (data.text != null) {
                json.put("id", data.text);
            }
            if (!toDb && data.messageId != null) {
                json.put("globalId", data.messageId);
            }
            if (!toDb && data.channelId != null) {
                json.put("channelId", data.channelId);
            }
            if (data.timestamp != null) {
                // Milliseconds are turned back into whole seconds; for example a converted value
                // of 1500 gives 1.5, which Math.round rounds up to 2.
                json.put("timestamp", Math.round(DateUtils.toServerTimestamp(data.timestamp) / 1000.0));
            }
            if (data.author != null) {
                json.put("text", data.author);
            }
            if (!toDb && data.priority != 0) {
                json. put("deliveryStatus", data.priority);
            }
            if (!toDb && data.channelRef != null) {
                json.put("sender", new ChatMember(data.channelRef).toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public String getFormattedTime() {
        String result = "";

        Date now = DateUtils.now();
        Date msgDate = getDate();
        // The short date is prefixed whenever the message is earlier than DateUtils.now(). Both
        // parts use the default locale's short style.
        if (msgDate.before(now)) {
            result += DateFormat
                    .getDateInstance(DateFormat.SHORT)
                    .format(msgDate) + " ";
        }
        result += DateFormat
                .getTimeInstance(DateFormat.SHORT)
                .format(msgDate);

        return result;
    }

    public String getSenderName() {
        if (getSender() != null) {
            return getSender().getDisplayName();
        }
        return "";
    }

    public void updateGlobalId() {
        data.messageId = ChatEntity.makeKey(data.channelId, data.text);
    }

    public String getChannelId() {
        return data.channelId;
    }

    public int getDeliveryStatus() {
        return data.priority;
    }

    // The stored instant; the formatters show it in the default time zone.
    public Date getDate() {
        return new Date(getTimestamp());
    }

    public ChatMember getSender() {
        if (data.channelRef != null) {
            return new ChatMember(data.channelRef);
        } else {
            return null;
        }
    }

    public String getText() {
        return data.author;
    }

    @Override
    public String toString() {
        if (getSender() != null) {
            return String.format("%s: %s", getSender().getDisplayName(), getText());
        } else {
            return getText();
        }
    }

    public Long getTimestamp() {
        // A missing timestamp yields the current time, so repeated calls on such a message return
        // different values and getDate never receives null.
        if (data.timestamp == null) {
            return new Date().getTime();
        } else {
            return data.timestamp;
        }
    }

    public void setChannelId(String id) {
        data.channelId = id;
        updateGlobalId();
    }

    public void setDeliveryStatus(int value) {
        data.priority = value;
    }

    /**
     * The id is stored in the entity's text field, and the key is rebuilt from it and the channel
     * id.
     */
    public void setId(String id) {
        data.text = id;
        updateGlobalId();
    }

    public void setGlobalId(String globalId) {
        data.messageId = globalId;
    }

}
