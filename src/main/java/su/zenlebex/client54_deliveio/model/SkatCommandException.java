/*
 * Holds a command error as an error class string and a list of string arguments in a SectionInfo
 * (sectionKey and cells), serialised as "errorClass" and "errorArgs". An instance can wrap an
 * existing SectionInfo, be built from parts, or be parsed from JSON, and SkatCommand uses all
 * three ways to read and write its error.
 */
package su.zenlebex.client54_deliveio.model;

import android.os.Parcelable;

import app.db.entity.SectionInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.ParcelableCreatorFactory;

public class SkatCommandException extends Model<SectionInfo> {

    public static final Parcelable.Creator<SkatCommandException> CREATOR = new ParcelableCreatorFactory().createCreator(SkatCommandException.class);

    public SkatCommandException(SectionInfo sectionInfo) {
        super();
        // Wraps the given object without copying, so setters here edit the SectionInfo the caller
        // holds, such as the one inside a SkatCommand.
        data = sectionInfo;
    }

    public SkatCommandException(String sectionKey, List rows) {
        super();
        data = new SectionInfo();
        setErrorClass(sectionKey);
        setErrorArgs(rows);
    }

    public SkatCommandException(JSONObject jsonException) {
        super();
        // A fresh SectionInfo is needed before fromJson, because fromJson only writes the keys
        // present in the JSON.
        data = new SectionInfo();
        fromJson(jsonException);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A null error class drops the key, since JSONObject.put with null removes it.
            json.put("errorClass", data.sectionKey);
            if (data.cells != null) {
                json.put("errorArgs", new JSONArray(data.cells));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        try {
            if (json.has("errorClass") && !json.isNull("errorClass")) {
                setErrorClass(json.getString("errorClass"));
            }

            if (json.has("errorArgs") && !json.isNull("errorArgs")) {
                // Each element is read with getString, and the new list replaces any earlier
                // arguments.
                List<String> errorArgs = new ArrayList<>();
                JSONArray jsonParams = json.getJSONArray("errorArgs");
                for (int i = 0; i < jsonParams.length(); i++) {
                    errorArgs.add(jsonParams.getString(i));
                }
                setErrorArgs(errorArgs);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setErrorArgs(List args) {
        data.cells = args;
    }

    public void setErrorClass(String code) {
        data.sectionKey = code;
    }

}
