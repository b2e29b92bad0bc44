/*
 * Describes an address point, with coordinates, address parts and an optional fixed or percent
 * markup, stored in a PlaceData entity. formatAddress builds one display line from the parts using
 * string resources, and toString uses it with the application context. toJson writes only the
 * optional parts that are not empty, and fromJson reads that layout as well as older key names
 * (porch, and markup with isMarkupInPercent). The setters for name, street, house and entrance
 * trim surrounding whitespace from input that is not blank.
 */
package su.zenlebex.client54_deliveio.model;

import android.content.Context;
import android.graphics.PointF;
import android.os.Parcelable;

import app.db.entity.PlaceData;

import java.math.BigDecimal;
import java.util.Locale;

import org.json.JSONObject;

import app.util2.AppUtils;
import app.util2.ParcelableCreatorFactory;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;

public class Place extends ParcelableJsonObject {

	public static final Parcelable.Creator<Place> CREATOR = (new ParcelableCreatorFactory()).createCreator(Place.class);

	public PlaceData data;

	public Place() {
		data = new PlaceData();
	}

	public Place(PlaceData entity) {
		this.data = entity;
	}

	/**
	 * Note the argument order: longitude first, then latitude.
	 */
	public Place(Double lon, Double lat) {
		data = new PlaceData();
		data.longitude = lon;
		data.latitude = lat;
	}

	/**
	 *
	 * @param context App Context
	 * @return Отреформатированный текст адреса
	 */
	public String formatAddress(Context context) {
		String placeStr = "";

		// Returns "" when there is no entity.
		if (data == null)
			return placeStr;

		// Street comes first and the city is put in front of it, giving "city, street"; when only
		// one of them is present, it stands alone.
		placeStr = data.street != null ? data.street : placeStr;

		placeStr = !AppUtils.isBlank(data.city)
				? (AppUtils.isBlank(placeStr) ? data.city : String.format("%s, %s", data.city, placeStr))
				: placeStr;

		// Without a city or street the result stays empty, so house, floor, apartment, entrance
		// and region are never shown on their own.
		if (placeStr.isEmpty())
			return placeStr;

		// Дом
		placeStr = !AppUtils.isBlank(this.data.house) ? String.format(
				"%s, %s",
				placeStr,
				String.format(Locale.US, context.getString(R.string.house), this.data.house)
		) : placeStr;

		// Этаж
		placeStr = !AppUtils.isBlank(this.data.floor) ? String.format(
				"%s, %s",
				placeStr,
				String.format(Locale.US, context.getString(R.string.floor), this.data.floor)
		) : placeStr;

		// Квартира
		placeStr = !AppUtils.isBlank(this.data.apartment) ? String.format(
				"%s, %s",
				placeStr,
				String.format(Locale.US, context.getString(R.string.apartment), this.data.apartment)
		) : placeStr;

		// Подъезд
		placeStr = !AppUtils.isBlank(data.entrance)
				? String.format(
				"%s, %s",
				placeStr,
				String.format(Locale.US, context.getString(R.string.place_entrance), this.data.entrance)
		)
				: placeStr;

		// Регион
		placeStr = !AppUtils.isBlank(data.region) ? String.format("%s (%s)", placeStr, data.region) : placeStr;

		// Example: city "A", street "B", house "5" and region "R" give "A, B, " followed by the
		// house resource formatted with 5, then " (R)". Each present part is joined with ", " in
		// the order house, floor, apartment, entrance, and the region goes last in parentheses.
		return placeStr;
	}

	public String getHouse() {
		return this.data.house;
	}

	public Double getLatitude() {
		return data.latitude;
	}

	public Double getLongitude() {
		return data.longitude;
	}

	public BigDecimal getMarkup() {
		return data.markupFixed;
	}

	public String getName() {
		return data.name;
	}

	public BigDecimal getMarkupPercent() {
		return data.markupPercent;
	}

	public String getStreet() {
		return data.street;
	}

	/**
	 * @return Имеет ли координаты
	 */
	public boolean hasCoordinates() {
		// A zero longitude or latitude counts as having no coordinates, the same as null.
		return this.getLongitude() != null && this.getLatitude() != null && this.getLongitude() != 0 && this.getLatitude() != 0;
	}

	public boolean hasMarkup() {
		// Only a strictly positive fixed markup counts; zero or negative is treated as none.
		return (this.data != null && this.data.markupFixed != null && this.data.markupFixed.signum() > 0);
	}

	/**
	 * Returns the squared Euclidean distance in degrees, taking the point's x as longitude and y
	 * as latitude, with no projection; it serves to compare which place is nearer, not as a
	 * length. Example: point (30, 60) and a place at lon 31, lat 59 give 1 + 1 = 2. A place
	 * without coordinates returns 0, the same as an exact match.
	 */
	public double squaredDistanceTo(PointF latLng) {
		double x, y, result = 0;

		if (this.getLongitude() != null && this.getLatitude() != null) {
			x = latLng.x - this.getLongitude();
			y = latLng.y - this.getLatitude();
			result = x * x + y * y;
		}

		return result;
	}

	@Override
	public String toString() {
		// Uses the application context so that toString can reach string resources without a
		// context from the caller.
		return this.formatAddress(App.getAppContext());
	}

	public void setLatitude(Double latitude) {
		this.data.latitude = latitude;
	}

	public void setLongitude(Double longitude) {
		this.data.longitude = longitude;
	}

	public void setMarkupFixed(BigDecimal markup) {
		this.data.markupFixed = markup;
	}

	public void setName(String name) {
		// A name that is not blank is trimmed; null and blank values are stored unchanged.
		this.data.name = !AppUtils.isBlank(name) ? name.trim() : name;
	}

	public void setMarkupPercent(BigDecimal markup) {
		this.data.markupPercent = markup;
	}

	public void setRegionName(String regionName) {
		this.data.region = regionName;
	}

	public void setStreet(String street) {
		this.data.street = !AppUtils.isBlank(street) ? street.trim() : street;
	}

	public boolean hasPercentMarkup() {
		return (this.data != null && this.data.markupPercent != null && this.data.markupPercent.signum() > 0);
	}

	public void setApartment(String apartment) {
		this.data.apartment = apartment;
	}

	public void setCityName(String cityName) {
		this.data.city = cityName;
	}

	public void setEntrance(String entrance) {
		this.data.entrance = !AppUtils.isBlank(entrance) ? entrance.trim() : entrance;
	}

	public void setFloor(String floor) {
		this.data.floor = floor;
	}

	public void setHouse(String house) {
		this.data.house = !AppUtils.isBlank(house) ? house.trim() : house;
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();

		try {
			// JSONObject.put with null removes the key, so missing coordinates or street are left
			// out rather than written as null.
			jsonObject.put("latitude", data.latitude);
			jsonObject.put("longitude", data.longitude);
			jsonObject.put("street", data.street);

			if (data.city != null && !data.city.isEmpty()) {
				jsonObject.put("cityName", data.city);
			}

			if (data.region != null && !data.region.isEmpty()) {
				jsonObject.put("regionName", data.region);
			}

			if (data.house != null && !data.house.isEmpty()) {
				jsonObject.put("house", data.house);
			}

			if (data.entrance != null && !data.entrance.isEmpty()) {
				jsonObject.put("entrance", data.entrance);
			}

			if (data.apartment != null && !data.apartment.isEmpty()) {
				jsonObject.put("apartment", data.apartment);
			}

			if (data.floor != null && !data.floor.isEmpty()) {
				jsonObject.put("floor", data.floor);
			}

			if (data.name != null && !data.name.isEmpty()) {
				jsonObject.put("name", data.name);
			}

			// A positive fixed markup is written under both markup and markupFixed. fromJson reads
			// markup only when markupPercent is absent, so a place with only a fixed markup comes
			// back through the markup key as fixed, because isMarkupInPercent is absent.
			if (data.markupFixed != null && data.markupFixed.signum() > 0) {
				jsonObject.put("markup", data.markupFixed);
				jsonObject.put("markupFixed", data.markupFixed);
			}

			if (data.markupPercent != null && data.markupPercent.signum() > 0) {
				jsonObject.put("markupPercent", data.markupPercent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	@Override
	public void fromJson(JSONObject jsonObject) {
		try {
			if (jsonObject.has("name") && !jsonObject.isNull("name")) {
				this.setName(jsonObject.getString("name"));
			}

			if (jsonObject.has("cityName") && !jsonObject.isNull("cityName")) {
				this.setCityName(jsonObject.getString("cityName"));
			}

			if (jsonObject.has("regionName") && !jsonObject.isNull("regionName")) {
				this.setRegionName(jsonObject.getString("regionName"));
			}

			if (jsonObject.has("street") && !jsonObject.isNull("street")) {
				this.setStreet(jsonObject.getString("street"));
			}

			if (jsonObject.has("house") && !jsonObject.isNull("house")) {
				this.setHouse(jsonObject.getString("house"));
			}

			// entrance is preferred; porch is read only when entrance is missing or null.
			if (jsonObject.has("entrance") && !jsonObject.isNull("entrance")) {
				this.setEntrance(jsonObject.getString("entrance"));
			} else if (jsonObject.has("porch") && !jsonObject.isNull("porch")) {
				this.setEntrance(jsonObject.getString("porch"));
			}

			if (jsonObject.has("apartment") && !jsonObject.isNull("apartment")) {
				this.setApartment(jsonObject.getString("apartment"));
			}

			if (jsonObject.has("floor") && !jsonObject.isNull("floor")) {
				this.setFloor(jsonObject.getString("floor"));
			}

			if (jsonObject.has("latitude") && !jsonObject.isNull("latitude")) {
				this.setLatitude(jsonObject.getDouble("latitude"));
			}

			if (jsonObject.has("longitude") && !jsonObject.isNull("longitude")) {
				this.setLongitude(jsonObject.getDouble("longitude"));
			}

			// The presence of markupPercent, even as null, selects the newer layout: markupPercent
			// and markupFixed are read, and the markup key is ignored.
			if (jsonObject.has("markupPercent")) {
				if (jsonObject.has("markupPercent") && !jsonObject.isNull("markupPercent")) {
					this.setMarkupPercent(new BigDecimal(jsonObject.getString("markupPercent")));
				}

				if (jsonObject.has("markupFixed") && !jsonObject.isNull("markupFixed")) {
					this.setMarkupFixed(new BigDecimal(jsonObject.getString("markupFixed")));
				}

				return;
			}

			// Older layout: a single markup value whose meaning comes from isMarkupInPercent,
			// treated as fixed when that flag is missing or null.
			if (jsonObject.has("markup") && !jsonObject.isNull("markup")) {
				if (jsonObject.has("isMarkupInPercent") && !jsonObject.isNull("isMarkupInPercent")
						? jsonObject.getBoolean("isMarkupInPercent")
						: false)
				{
					this.setMarkupPercent(new BigDecimal(jsonObject.getString("markup")));
				} else {
					this.setMarkupFixed(new BigDecimal(jsonObject.getString("markup")));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
