/*
 * Wraps a SatelliteInfo entity so that one GPS satellite's id, fix usage and signal-to-noise ratio
 * can be parceled and converted to or from JSON. It is built either from the platform's
 * android.location.GpsSatellite or empty and then filled through fromJson. The id setter and
 * getSatelliteId both use the prn field.
 */
package su.zenlebex.client54_deliveio.model;

import android.os.Parcelable;

import app.db.entity.SatelliteInfo;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.ParcelableCreatorFactory;

public class GpsSatellite extends Model<SatelliteInfo> {
    public static final Parcelable.Creator<GpsSatellite> CREATOR = new ParcelableCreatorFactory().createCreator(GpsSatellite.class);


    public GpsSatellite() {
        data = new SatelliteInfo();
    }

    public GpsSatellite(android.location.GpsSatellite gpsSatellite) {
        data = new SatelliteInfo(gpsSatellite);
    }

    @Override
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            data.put("id", this.data.getId());
            data.put("usedInFix", this.data.fixed);
            data.put("signalToNoiseRatio", this.data.snr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public void fromJson(JSONObject data) {
        // Absent or null keys leave the current values; a type mismatch skips the remaining keys.
        try {
            if (data.has("id") && !data.isNull("id")) {
                this.setId(data.getInt("id"));
            }

            if (data.has("usedInFix") && !data.isNull("usedInFix")) {
                this.setUsedInFix(data.getBoolean("usedInFix"));
            }

            if (data.has("signalToNoiseRatio") && !data.isNull("signalToNoiseRatio")) {
                this.setSignalToNoiseRatio((float) data.getDouble("signalToNoiseRatio"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Integer getSatelliteId() {
        return data.prn;
    }

    public float getSignalToNoiseRatio() {
        return data.snr;
    }

    public boolean isUsedInFix() {
        return data.fixed;
    }

    public void setId(int id) {
        data.prn = id;
    }

    public void setSignalToNoiseRatio(float signalToNoiseRatio) {
        data.snr = signalToNoiseRatio;
    }

    public void setUsedInFix(boolean usedInFix) {
        data.fixed = usedInFix;
    }
}
