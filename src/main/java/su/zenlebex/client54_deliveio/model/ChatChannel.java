/*
 * Presents a ChannelEntity row as a chat channel identified by a group and an id, with an optional
 * sender stored as a ChannelRef. The entity's key is kept in step with those two parts. setId,
 * setGroup and fromJson recompute it through ChannelEntity.makeKey. setGlobalId instead takes a
 * given key and splits it back into group and id. toJsonPartial produces either the full form or,
 * with toDb set, a reduced form without the key and sender.
 */
package su.zenlebex.client54_deliveio.model;

import android.os.Parcelable;

import app.db.entity.ChannelEntity;
import app.util2.ParcelableCreatorFactory;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.AppUtils;

public class ChatChannel extends Model<ChannelEntity> {
    public static final Parcelable.Creator<ChatChannel> CREATOR = new ParcelableCreatorFactory().createCreator(ChatChannel.class);

    public ChatChannel() {
        super();
        data = new ChannelEntity();
    }

    public ChatChannel(String id) {
        super();
        data = new ChannelEntity();
        fromString(id);
    }

    public ChatChannel(ChannelEntity channelEntity) {
        super();
        data = channelEntity;
    }

    public ChatChannel(JSONObject json) {
        super();

        data = new ChannelEntity();
        fromJson(json);
    }

    public ChatChannel(String group, String id) {
        super();
        data = new ChannelEntity(group, id);
    }

    public static ChatChannel createGlobal() {
        // Uses the fixed group "0" and id "global"; getGlobalChannelId builds this channel only to
        // read its key.
        return new ChatChannel("0", "global");
    }

    public static String getGlobalChannelId() {
        return (String) createGlobal().getKey();
    }

    @Override
    public JSONObject toJson() {
        return toJsonPartial(false);
    }

    @Override
    public void fromJson(JSONObject json) {
        try {
            // "sender" is read after "me", so when both are present the sender wins. Any globalId
            // applied here is overwritten by the closing updateGlobalId, which rebuilds the key
            // from the id and group that were read.
            if (json.has("id") && !json.isNull("id")) {
                setId(json.getString("id"));
            }
            if (json.has("globalId") && !json.isNull("globalId")) {
                setGlobalId(json.getString("globalId"));
            }
            if (json.has("group") && !json.isNull("group")) {
                setGroup(json.getString("group"));
            }
            if (json.has("me") && !json.isNull("me")) {
                setSender(new ChatMember(json.getJSONObject("me")));
            }
            if (json.has("sender") && !json.isNull("sender")) {
                setSender(new ChatMember(json.getJSONObject("sender")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateGlobalId();
    }

    /**
     * With toDb true, globalId and sender are left out. Null fields are skipped in either mode,
     * and the closed flag is never written.
     */
    public JSONObject toJsonPartial(boolean toDb) {
        JSONObject json = new JSONObject();

        try {
            if (data.channelName != null) {
                json.put("id", data.channelName);
            }
            if (!toDb && data.key != null) {
                json.put("globalId", data.key);
            }
            if (data.channelTitle != null) {
                json.put("group", data.channelTitle);
            }
            if (!toDb && data.channel != null) {
                json.put("sender", new ChatMember(data.channel).toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public void updateGlobalId() {
        data.key = ChannelEntity.makeKey(data.channelName, data.channelTitle);
    }

    public String getId() {
        return data.channelName;
    }

    public String getGroup() {
        return data.channelTitle;
    }

    public ChatMember getSender() {
        // Each call returns a new wrapper around the same ChannelRef, so changes made through it
        // reach this channel's entity.
        if (data.channel != null) {
            return new ChatMember(data.channel);
        } else {
            return null;
        }
    }



    public void setClosed(boolean value) {
        data.archived = value;
    }

    public boolean isClosed() {
        return data.archived;
    }
    public void setId(String id) {
        data.channelName = id;
        updateGlobalId();
    }

    public void setGroup(String group) {
        data.channelTitle = group;
        updateGlobalId();
    }

    // The global id has the form "group|id".
    public void setGlobalId(String globalId) {
        // Stores the key as given without recomputing it, then splits it. The first part becomes
        // the group and the second the id, so the value must contain a "|" separator.
        data.key = globalId;

        String[] arr = AppUtils.split(globalId, "|");
        data.channelTitle = arr[0];
        data.channelName = arr[1];
    }

    public void setSender(ChatMember member) {
        data.channel = member.data;
    }
}
