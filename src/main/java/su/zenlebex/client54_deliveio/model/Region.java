/*
 * Holds a region's id, name, car count, free order count and new-order flag, read from and written
 * to JSON, and reports whether the region has free orders.
 */
package su.zenlebex.client54_deliveio.model;

import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.ParcelableCreatorFactory;

public class Region extends ParcelableJsonObject {
    public Integer id;
    public String name ;
    public Integer cars = 0;
    public Integer freeOrders = 0;
    public boolean hasNewOrders = false;

    @Override
    public void fillFromJson(JSONObject datum) {
        try {
            // Keys that are absent or JSON null leave the field at its current value, so cars and
            // freeOrders keep their 0 defaults.
            if (datum.has("id") && !datum.isNull("id")) { id =  datum.getInt("id"); }
            if (datum.has("name") && !datum.isNull("name")) { name =  datum.getString("name"); }
            if (datum.has("cars") && !datum.isNull("cars")) { cars =  datum.getInt("cars"); }
            if (datum.has("freeOrders") && !datum.isNull("freeOrders")) { freeOrders =  datum.getInt("freeOrders"); }
            if (datum.has("hasNewOrders") && !datum.isNull("hasNewOrders")) {hasNewOrders =  datum.getBoolean("hasNewOrders"); }
        }  catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject point = new JSONObject();
        try {
            // A null id or name is removed by put, so that key is missing from the output.
            point.put("id", id);
            point.put("name", name);
            point.put("cars", cars);
            point.put("freeOrders", freeOrders);
            point.put("hasNewOrders", hasNewOrders);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return point;
    }

    public boolean hasFreeOrders () {
        // Null-checked because freeOrders is a public Integer that any caller can set to null.
        return freeOrders!=null && freeOrders > 0;
    }

    public static final Parcelable.Creator<Region> CREATOR = new ParcelableCreatorFactory().createCreator(Region.class);
}
