/*
 * Describes a priority level with a name, a numeric value and background and foreground colors,
 * kept in a PlaceEntity's placeName, latitude, city and country fields. toJson and fromJson use
 * the keys name, value, bgcolor and fgcolor.
 */
package su.zenlebex.client54_deliveio.model;

import android.os.Parcelable;

import app.db.entity.PlaceEntity;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.AppUtils;
import app.util2.ParcelableCreatorFactory;

public class PriorityLevel extends ParcelableJsonObject {
	public static final Parcelable.Creator<PriorityLevel> CREATOR = (new ParcelableCreatorFactory()).createCreator(PriorityLevel.class);

	public PlaceEntity data;

	public PriorityLevel() {
		this.data = new PlaceEntity();
	}

	public PriorityLevel(PlaceEntity data) {
		this.data = data;
	}

	public String getBgColor() {
		return this.data.city;
	}

	public String getFgColor() {
		return this.data.country;
	}

	public String getName() {
		return this.data.placeName;
	}

	public double getValue() {
		return this.data.latitude;
	}

	/**
	 * Blank only when the entity has no placeId and the name is null or blank; value and colors
	 * play no part.
	 */
	public boolean isBlank() {
		return this.data.placeId == null && AppUtils.isBlank(this.data.placeName);
	}

	public void setBgColor(String value) {
		this.data.city = value;
	}

	public void setFgColor(String value) {
		this.data.country = value;
	}

	public void setName(String value) {
		this.data.placeName = value;
	}

	public void setValue(double value) {
		this.data.latitude = value;
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("name", this.getName());
			jsonObject.put("value", this.getValue());
			jsonObject.put("bgcolor", this.getBgColor());
			jsonObject.put("fgcolor", this.getFgColor());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	@Override
	public void fromJson(JSONObject object) {
		JSONObject jsonObject = object;

		try {
			// Missing or null keys keep the current values; a key with a wrong type stops the
			// read, keeping the fields set before it.
			if (jsonObject.has("name") && !jsonObject.isNull("name")) {
				this.setName(jsonObject.getString("name"));
			}

			if (jsonObject.has("value") && !jsonObject.isNull("value")) {
				this.setValue(jsonObject.getDouble("value"));
			}

			if (jsonObject.has("bgcolor") && !jsonObject.isNull("bgcolor")) {
				this.setBgColor(jsonObject.getString("bgcolor"));
			}

			if (jsonObject.has("fgcolor") && !jsonObject.isNull("fgcolor")) {
				this.setFgColor(jsonObject.getString("fgcolor"));
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}
}
