/*
 * Presents a UserEntity row as a client with a name, a phone, a counterparty flag and a
 * counterparty name, each held in a differently named entity field. toJson puts all four keys,
 * while fromJson applies only the keys that are present and non-null. For counterparties,
 * getDisplayName combines the name with the counterparty label. It uses a localized fallback label
 * when the counterparty name is blank.
 */
package su.zenlebex.client54_deliveio.model;

import android.content.Context;
import android.os.Parcelable;

import app.db.entity.UserEntity;
import app.util2.AppUtils;
import app.util2.ParcelableCreatorFactory;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client54_deliveio.R;

public class Client extends Model<UserEntity> {
    public static final Parcelable.Creator<Client> CREATOR
            = new ParcelableCreatorFactory().createCreator(Client.class);

    public Client() {
        super();
        data = new UserEntity();
    }

    public Client(UserEntity userEntity) { super(); this.data = userEntity; }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with null drops the mapping, so a null name, phone or counterparty
            // name leaves that key out. The flag is always written.
            json.put("name", getName());
            json.put("phone", getPhone());
            json.put("isCounterparty", isCounterparty());
            json.put("counterpartyName", getCounterpartyName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        try {
            if (json.has("name") && !json.isNull("name")) {
                setName(json.getString("name"));
            }
            if (json.has("phone") && !json.isNull("phone")) {
                setPhone(json.getString("phone"));
            }
            if (json.has("isCounterparty") && !json.isNull("isCounterparty")) {
                setCounterparty(json.getBoolean("isCounterparty"));
            }
            if (json.has("counterpartyName") && !json.isNull("counterpartyName")) {
                setCounterpartyName(json.getString("counterpartyName"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCounterpartyName() {
        return data.label;
    }

    public String getName() {
        return data.body;
    }

    public String getPhone() {
        return data.title;
    }

    public String getDisplayName(Context context) {
        // Example: a counterparty named "Shop" with a blank counterparty name gives "Shop (" plus
        // the counterparty resource string plus ")". Without a name only that label is returned. A
        // non-counterparty returns the raw name, which may be null.
        if (isCounterparty()) {
            String title = getCounterpartyName();
            if (AppUtils.isBlank(title)) {
                title = context.getString(R.string.counterparty);
            }
            if (hasName()) {
                return String.format("%s (%s)", getName(), title);
            } else {
                return title;
            }
        } else {
            return getName();
        }
    }

    public boolean hasName() {
        return data.body != null && !data.body.isEmpty();
    }

    public Boolean hasPhone() {
        // Checks only for null, so an empty phone string still counts as present, unlike hasName,
        // which also rejects empty strings.
        return data.title != null;
    }

    public boolean isCounterparty() {
        return data.enabled;
    }

    public void setCounterparty(boolean value) {
        data.enabled = value;
    }

    public void setCounterpartyName(String value) {
        data.label = value;
    }

    public void setName(String value) {
        data.body = value;
    }

    public void setPhone(String value) {
        data.title = value;
    }
}
