/*
 * Presents a ChannelRef row as a chat participant with an id, a group, a display name and a key
 * built from id and group through ChannelRef.makeKey. A member constructed from an existing
 * ChannelRef shares that object. ChatChannel and ChatMessage hand out their senders this way, so
 * edits made through the member land in the owner's entity. fromJson and toJsonPartial map the id,
 * globalId, name and group keys. Equality compares keys.
 */
package su.zenlebex.client54_deliveio.model;

import android.os.Parcelable;

import app.db.entity.ChannelRef;
import app.util2.AppUtils;
import app.util2.ParcelableCreatorFactory;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;

public class ChatMember extends Model<ChannelRef> {
    public static final Parcelable.Creator<ChatMember> CREATOR = new ParcelableCreatorFactory().createCreator(ChatMember.class);

    public ChatMember() {
        super();
        data = new ChannelRef();
    }

    public ChatMember(JSONObject json) {
        super();
        data = new ChannelRef();
        fromJson(json);
    }

    public ChatMember(ChannelRef channel) {
        super();
        this.data = channel;
    }

    public ChatMember(String id) {
        super();
        data = new ChannelRef();
        fromString(id);
    }

    @Override
    public JSONObject toJson() {
        return toJsonPartial(false);
    }

    @Override
    public void fromJson(JSONObject json) {
        try {
            // setGroup does not refresh the key, and a supplied globalId is replaced as well. The
            // closing updateGlobalId is therefore what leaves the key matching the parsed id and
            // group.
            if (json.has("id") && !json.isNull("id")) {
                setId(json.getString("id"));
            }
            if (json.has("globalId") && !json.isNull("globalId")) {
                setGlobalId(json.getString("globalId"));
            }
            if (json.has("name") && !json.isNull("name")) {
                setName(json.getString("name"));
            }
            if (json.has("group") && !json.isNull("group")) {
                setGroup(json.getString("group"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateGlobalId();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ChatMember) {
            return getKey().equals(((ChatMember) o).getKey());
        }
        return false;
    }

    /**
     * With toDb true only id, name and group are written; null fields are skipped in both modes.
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
            if (data.host != null) {
                json.put("name", data.host);
            }
            if (data.owner != null) {
                json.put("group", data.owner);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public void updateGlobalId() {
        data.key = ChannelRef.makeKey(data.channelName, data.owner);
    }

    public String getId() {
        return data.channelName;
    }

    public String getGroup() {
        return data.owner;
    }

    // Falls back to a label for the member's group when no name is set.
    public String getDisplayName() {
        // String.valueOf turns a null group into "null", which falls to the default branch.
        // Example: no name and group "customer" yields the client label, while no name and an
        // unknown group yields an empty string.
        if (AppUtils.isBlank(data.host)) {
            switch(String.valueOf(data.owner)) {
                case "operator":
                    return App.getAppContext().getString(R.string.operator);
                case "customer":
                case "client":
                    return App.getAppContext().getString(R.string.client);
                default:
                    return "";
            }
        }
        return data.host;
    }

    public void setId(String id) {
        data.channelName = id;
        updateGlobalId();
    }

    /**
     * Leaves the key unchanged; call updateGlobalId afterwards when the key must reflect the new
     * group.
     */
    public void setGroup(String group) {
        data.owner = group;
    }

    public void setGlobalId(String globalId) {
        data.key = globalId;
    }

    public void setName(String name) {
        data.host = name;
    }
}
