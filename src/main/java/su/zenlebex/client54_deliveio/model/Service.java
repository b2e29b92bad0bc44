/*
 * Wraps a TagEntity as a service with an integer id and a name, and converts it to and from JSON
 * under the keys "id" and "name". The JSON constructor starts from an empty entity and then fills
 * it through fromJson.
 */
package su.zenlebex.client54_deliveio.model;

import android.os.Parcelable;

import app.db.entity.TagEntity;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.AppUtils;
import app.util2.ParcelableCreatorFactory;

public class Service extends ParcelableJsonObject {

    public TagEntity serviceData;

    public static final Parcelable.Creator<Service> CREATOR = new ParcelableCreatorFactory().createCreator(Service.class);

    public Service() {
        super();
        serviceData = new TagEntity();
    }

    public Service(TagEntity serviceData) {
        super();
        // Keeps the caller's entity rather than a copy, so later setters change that same object.
        this.serviceData = serviceData;
    }

    public Service(JSONObject json) {
        // this() runs first so that fromJson has a non-null entity to write into.
        this();
        fromJson(json);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", serviceData.tagId);

            // The name key is written only for a non-null, non-blank name, so an empty name is
            // left out of the JSON.
            if (serviceData.tagName != null && !AppUtils.isBlank(serviceData.tagName)) {
                json.put("name", serviceData.tagName);
            }

        } catch (Exception e) {
            // Any exception is printed, and the JSON built so far is returned.
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        try {
            // Absent or JSON null keys leave the current values untouched.
            if (json.has("id") && !json.isNull("id")) {
                setId(json.getInt("id"));
            }

            if (json.has("name") && !json.isNull("name")) {
                setName(json.getString("name"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return serviceData.tagName;
    }

    public void setId(Integer id) {
        serviceData.tagId = id;
    }
    public void setName(String name) {
        serviceData.tagName = name;
    }

}
