package su.zenlebex.client54_deliveio.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base of the models: each reads and writes itself as JSON, and is parcelled as one JSON string.
 */
public abstract class ParcelableJsonObject implements Parcelable {

    public abstract JSONObject toJson();

    public void fromJson(JSONObject json) {
        fillFromJson(json);
    }

    public void fillFromJson(JSONObject json) {
    }

    public void fromJson(String json) {
        try {
            fromJson(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void fromJsonString(String json) {
        fromJson(json);
    }

    public void fillFromJsonString(String json) {
        try {
            fillFromJson(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void fromString(String json) {
        fromJson(json);
    }

    public void parseJson(String json) {
        fromJson(json);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(toJson().toString());
    }

    /**
     * The object as a Map, nested objects as Maps and arrays as Lists.
     */
    public static Map toMap(JSONObject json) throws JSONException {
        Map map = new HashMap();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List list = new ArrayList();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
