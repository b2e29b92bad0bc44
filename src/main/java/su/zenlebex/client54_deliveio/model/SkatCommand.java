/*
 * Models a command exchanged as a name, a list of string parameters, an optional request number
 * and an optional error, all kept in a SectionEntity (sectionId, rows, header, sectionInfo). The
 * first constructor builds a command with no request number or error. The second parses a
 * four-element string array whose third element, when not blank, marks an error. toJson and
 * fromJson round-trip the same fields under "name", "params", "requestNumber" and "exception", and
 * they hand the error's own JSON to SkatCommandException.
 */
package su.zenlebex.client54_deliveio.model;

import android.os.Parcelable;

import app.db.entity.SectionEntity;
import app.db.entity.SectionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.AppUtils;
import app.util2.ParcelableCreatorFactory;

public class SkatCommand extends Model<SectionEntity> {

    public static final Parcelable.Creator<SkatCommand> CREATOR = new ParcelableCreatorFactory().createCreator(SkatCommand.class);

    public SkatCommand(String name, String[] params){
        super();
        data = new SectionEntity();
        setName(name);
        // Arrays.asList returns a fixed-size list backed by the array, so adding to these params
        // throws; a null array throws NullPointerException here.
        setParams(Arrays.asList(params));
        setRequestNumber(null);
        setException(null);
    }

    /**
     * Expects at least four elements in this order: request number, name, error class, then
     * payload; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public SkatCommand(String[] rData){
        super();
        data = new SectionEntity();
        setRequestNumber(rData[0]);
        setName(rData[1]);
        if (AppUtils.isBlank(rData[2])) {
            // In the success case the whole payload becomes the single parameter, so {"7", "ping",
            // "", "ok"} gives params ["ok"] and no error.
            setParams(new ArrayList<>(Arrays.asList(rData[3])));
            setException(null);
        } else {
            setParams(null);
            try {
                // In the error case the payload must be a JSON array of strings: error class
                // "Timeout" with a payload holding the array ["5","s"] gives args ["5","s"] and
                // null params.
                JSONArray jsonErrorArgs = new JSONArray(rData[3]);
                List<String> errorArgs = new ArrayList<>();
                for (int i = 0; i < jsonErrorArgs.length(); i++) {
                    errorArgs.add(jsonErrorArgs.getString(i));
                }
                setException(new SkatCommandException(rData[2], errorArgs).data);

            } catch (JSONException e) {
                // If the payload is not a JSON array, setException is never reached and params
                // stay null.
                e.printStackTrace();
            }
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // The name lives in sectionId and is put unconditionally, so a null name drops the
            // key.
            json.put("name", data.sectionId);
            if (data.rows != null) {
                json.put("params", new JSONArray(data.rows));
            }
            if (data.header != null) {
                json.put("requestNumber", data.header);
            }
            if (data.sectionInfo != null) {
                // The stored SectionInfo is wrapped without copying and is serialised by
                // SkatCommandException.
                JSONObject jsonException = new SkatCommandException(data.sectionInfo).toJson();
                json.put("exception", jsonException);
            }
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

            if (json.has("params") && !json.isNull("params")) {
                // Params are rebuilt as a new list of strings that replaces any earlier list.
                List<String> params = new ArrayList<>();
                JSONArray jsonParams = json.getJSONArray("params");
                for (int i = 0; i < jsonParams.length(); i++) {
                    params.add(jsonParams.getString(i));
                }
                setParams(params);
            }

            if (json.has("requestNumber") && !json.isNull("requestNumber")) {
                setRequestNumber(json.getString("requestNumber"));
            }

            if (json.has("exception") && !json.isNull("exception")) {
                JSONObject jsonException = json.getJSONObject("exception");
                // Parsing goes through a fresh SectionInfo, so the command's previous error object
                // is replaced rather than edited.
                SectionInfo exception = new SkatCommandException(jsonException).data;
                setException(exception);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public SectionInfo getException() {
        return data.sectionInfo;
    }

    public List getParams() {
        return data.rows;
    }

    public String getRequestNumber() { return data.header; }

    /**
     * The comparison is case-sensitive, and it throws NullPointerException if no name has been
     * set.
     */
    public boolean matchesName(String name) { return data.sectionId.equals(name); }

    public void setException(SectionInfo sectionInfo) {
        data.sectionInfo = sectionInfo;
    }

    public void setName(String sectionId) {
        data.sectionId = sectionId;
    }

    public void setParams(List rows) {
        data.rows = rows;
    }

    public void setRequestNumber(String header) {
        data.header = header;
    }

}
