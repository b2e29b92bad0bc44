/*
 * Describes a city profile with an id, a distance in meters, and the city's name and coordinates,
 * kept in a TariffEntity's tariffId, perMinute, tariffName, base and perKm fields. The JSON form
 * nests the name and coordinates inside a city object. formatDistance and toString show the name
 * with the distance in kilometers.
 */
package su.zenlebex.client54_deliveio.model;

import android.content.Context;
import android.os.Parcelable;

import app.db.entity.TariffEntity;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.ParcelableCreatorFactory;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;

public class Profile extends ParcelableJsonObject {
	private final TariffEntity data;

	public static final Parcelable.Creator<Profile> CREATOR = (new ParcelableCreatorFactory()).createCreator(Profile.class);

	/**
	 * Конструктор профиля
	 */
	public Profile() {
		this.data = new TariffEntity();
	}

	/**
	 * Создаем профиль из строки
	 * @param profile - профиль
	 */
	public Profile(String profile) {
		// this() runs first so the final entity exists before the string is parsed into it.
		this();
		this.fromJsonString(profile);
	}

	public Profile(JSONObject jsonObject) {
		this();
		this.fromJson(jsonObject);
	}

	/**
	 *
	 * @return Название профиля
	 */
	public String getName() {
		return this.data.tariffName;
	}

	/**
	 *
	 * @return Дистанция профиля
	 */
	public Double getDistance() {
		return this.data.perMinute;
	}

	/**
	 *
	 * @return id профиля
	 */
	public Integer getId() {
		// A missing id reads as 0.
		return this.data.tariffId != null ? this.data.tariffId : 0;
	}

	/**
	 *
	 * @return Широта профиля
	 */
	public Double getLatitude() {
		return this.data.base;
	}

	/**
	 *
	 * @return Долгота профиля
	 */
	public Double getLongitude() {
		return this.data.perKm;
	}

	/**
	 * Задаем дистанцию
	 * @param dist - дистанция
	 */
	public void setDistance(Double dist) {
		this.data.perMinute = dist;
	}

	/**
	 *
	 * @param context - контекст
	 * @return отформатированную строку
	 */
	public String formatDistance(Context context) {
		if (this.getDistance() != null) {
			// Divides by 1000 and shows three decimals with the default locale's separator; 12345
			// gives "Name (12.345 km)", with the km label taken from resources. Without a
			// distance, the number is replaced by ?.
			return String.format(Locale.getDefault(), "%s (%.3f %s)", this.getName(), (this.getDistance() / 1000), context.getResources().getString(R.string.kilometers_short));
		}

		return String.format("%s (? %s)", this.getName(), context.getResources().getString(R.string.kilometers_short));
	}

	/**
	 * Выдаем строку (описание) профиля
	 * @return строка (описание) профиля
	 */
	@Override
	public String toString() {
		return this.formatDistance(App.getAppContext());
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("id", this.data.tariffId);
			// A missing distance is written as 0.
			jsonObject.put("distance", this.data.perMinute != null ? this.data.perMinute : 0);

			JSONObject cityObject = new JSONObject();
			cityObject.put("name", this.data.tariffName);
			cityObject.put("latitude", this.data.base);
			cityObject.put("longitude", this.data.perKm);

			jsonObject.put("city", cityObject);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	@Override
	public void fromJson(JSONObject jsonObject) {
		try {
			// id, city, and the city's name, latitude and longitude are required; the first one
			// missing ends the read with a printed JSONException, leaving the fields already set.
			// distance is optional and defaults to 0 when it is absent or not a number.
			this.data.tariffId = jsonObject.getInt("id");
			this.data.perMinute = jsonObject.optDouble("distance", 0);

			JSONObject cityObject = jsonObject.getJSONObject("city");

			this.data.tariffName = cityObject.getString("name");
			this.data.base = cityObject.getDouble("latitude");
			this.data.perKm = cityObject.getDouble("longitude");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
