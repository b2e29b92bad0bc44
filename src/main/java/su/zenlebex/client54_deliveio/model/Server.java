/*
 * Keeps one server entry (id, title, host and port) inside a CategoryEntity and turns it into
 * JSON, back from JSON, and into display text. toJson writes id and title unconditionally, but
 * writes host only when it is not blank and port only when it is non-null. fromJson reads the same
 * four keys back through the setters. getAddress joins host and port, and toString puts the title
 * in front of that address.
 */
package su.zenlebex.client54_deliveio.model;

import android.os.Parcelable;

import app.db.entity.CategoryEntity;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.AppUtils;
import app.util2.ParcelableCreatorFactory;

public class Server extends ParcelableJsonObject {

    /**
     * Backing store for every accessor: categoryId holds the id, code holds the title, title holds
     * the host and level holds the port.
     */
    public CategoryEntity serverData;

    /**
     * Android unmarshals Parcelables through a public static CREATOR, and this one is produced by
     * ParcelableCreatorFactory for Server.class.
     */
    public static final Parcelable.Creator<Server> CREATOR = new ParcelableCreatorFactory().createCreator(Server.class);

    public Server(){
        super();
        // Created here so that setters and toJson never dereference a null entity.
        serverData = new CategoryEntity();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A null value here drops the key, because JSONObject.put with null removes the
            // mapping instead of writing JSON null.
            json.put("id", serverData.categoryId);
            json.put("title", serverData.code);

            if (!AppUtils.isBlank(serverData.title)) {
                json.put("host", serverData.title);
            }

            if (serverData.level != null) {
                json.put("port", serverData.level);
            }

        } catch (JSONException e) {
            // The exception is only printed, and the object built so far is still returned.
            e.printStackTrace();
        }

        return json;

    }

    @Override
    public void fromJson(JSONObject json) {
        try {
            // A key that is absent or JSON null leaves its field unchanged; a value of the wrong
            // type throws and skips every key after it.
            if (json.has("id") && !json.isNull("id")) {
                setId(json.getInt("id"));
            }

            if (json.has("title") && !json.isNull("title")) {
                setTitle(json.getString("title"));
            }

            if (json.has("host") && !json.isNull("host")) {
                setHost(json.getString("host"));
            }

            if (json.has("port") && !json.isNull("port")) {
                setPort(json.getInt("port"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: host "srv" and port 8080 give "srv:8080", a blank host with port 8080 gives
     * ":8080", and neither gives an empty string.
     */
    public String getAddress() {
        String address = "";
        if (!AppUtils.isBlank(serverData.title)) {
            address = address + serverData.title;
        }
        if (serverData.level != null) {
            address = address + ":" + serverData.level;
        }
        return address;
    }

    public String getHost() {
        return serverData.title;
    }

    public void setHost(String host) {
        serverData.title = host;
    }

    public void setId(Integer id) {
        serverData.categoryId = id;
    }

    public void setPort(Integer port) {
        serverData.level = port;
    }

    public void setTitle(String title) {
        serverData.code = title;
    }

    @Override
    public String toString() {
        // Example: title "Main" with address "srv:8080" gives "Main <srv:8080>", while a blank
        // title gives just "<srv:8080>".
        String text = "";
        if (!AppUtils.isBlank(serverData.code)) {
            text = text + serverData.code + " ";
        }
        text = text + "<" + getAddress() + ">";
        return text;
    }

}
