/*
 * Represents a user profile stored in a ProfileEntity whose fields hold differently named values:
 * code in firstName, name in lastName, city id and name in age and gender, service id and name in
 * heightCm and city, and queue id and name in zip and country. Priority is kept in rating, rating
 * text in bio, bonus balance and balance in lat and lon, and photo in nickname. The KEY_ constants
 * name the JSON keys. toJson and fromJson use each of the fourteen, so both methods follow when a
 * key changes.
 */
package su.zenlebex.client54_deliveio.model;

import android.os.Parcelable;

import app.db.entity.ProfileEntity;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.AppUtils;
import app.util2.ParcelableCreatorFactory;

public class User extends Model<ProfileEntity> {

    /**
     * These key fields are not final, so reassigning one changes the key that both toJson and
     * fromJson use.
     */
    public static String KEY_ID = "id";
    public static String KEY_CODE = "code";
    public static String KEY_NAME = "name";
    public static String KEY_CITY_ID = "cityId";
    public static String KEY_CITY_NAME = "cityName";
    public static String KEY_SERVICE_ID = "serviceId";
    public static String KEY_SERVICE_NAME = "serviceName";
    public static String KEY_QUEUE_ID = "queueId";
    public static String KEY_QUEUE_NAME = "queueName";
    public static String KEY_PRIORITY = "priority";
    public static String KEY_RATING = "rating";
    public static String KEY_BONUS_BALANCE = "bonusBalance";
    public static String KEY_BALANCE = "balance";
    public static String KEY_PHOTO = "photo";

    public static final Parcelable.Creator<User> CREATOR = new ParcelableCreatorFactory().createCreator(User.class);

    public User(){
        super();
        // Every constructor creates the entity first so that accessors never dereference a null
        // entity.
        data = new ProfileEntity();
    }

    public User(String json){
        super();
        data = new ProfileEntity();
        // The entity already exists when parseJson runs on the given string.
        parseJson(json);
    }

    public User(String code, Integer cityId, Integer serviceId, Integer queueId)
    {
        super();
        data = new ProfileEntity();
        // The id starts as null, and the name, balances, photo and other fields keep whatever a
        // new ProfileEntity holds.
        data.profileId = null;
        data.firstName = code;
        data.age = cityId;
        data.heightCm = serviceId;
        data.zip = queueId;
    }

    /**
     * The bonus balance is kept in lat and the balance in lon, as setBonusBalance and setBalance
     * write them.
     */
    public Double getBonusBalance() {
        return data.lat;
    }

    public Integer getCityId() {
        return data.age;
    }

    public String getCode() {
        return data.firstName;
    }

    public Double getBalance() {
        return data.lon;
    }

    public String getName() {
        return data.lastName;
    }

    public String getPhoto() {
        return data.nickname;
    }

    public Double getPriority() {
        return data.rating;
    }

    public Integer getQueueId() {
        return data.zip;
    }

    public Integer getServiceId() {
        return data.heightCm;
    }

    /**
     * Checks the photo value kept in nickname with AppUtils.isBlank.
     */
    public boolean hasPhoto() {
        return !AppUtils.isBlank(data.nickname);
    }

    public void setBonusBalance(Double lat) { data.lat = lat; }

    public void setBalance(Double lon) { data.lon = lon; }

    public void setCityId(Integer age) {
        data.age = age;
    }

    public void setCityName(String gender) {
        data.gender = gender;
    }

    public void setCode(String firstName) { data.firstName = firstName; }

    public void setId(Integer profileId) {
        data.profileId = profileId;
    }

    public void setName(String lastName) { data.lastName = lastName; }

    public void setPhoto(String nickname) {
        data.nickname = nickname;
    }

    public void setPriority(Double rating) {
        data.rating = rating;
    }

    public void setQueueId(Integer zip) {
        data.zip = zip;
    }

    public void setQueueName(String country) {
        data.country = country;
    }

    /**
     * The rating is a String stored in bio, separate from the numeric priority kept in rating.
     */
    public void setRating(String bio) {
        data.bio = bio;
    }

    public void setServiceId(Integer heightCm) {
        data.heightCm = heightCm;
    }

    public void setServiceName(String city) { data.city = city; }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Null fields drop their keys, since JSONObject.put with null removes the mapping. A
            // NaN or infinite Double for priority or a balance throws, and the keys after it are
            // then missing.
            json.put(KEY_ID, data.profileId);
            json.put(KEY_CODE, data.firstName);
            json.put(KEY_NAME, data.lastName);
            json.put(KEY_CITY_ID, data.age);
            json.put(KEY_CITY_NAME, data.gender);
            json.put(KEY_SERVICE_ID, data.heightCm);
            json.put(KEY_SERVICE_NAME, data.city);
            json.put(KEY_QUEUE_ID, data.zip);
            json.put(KEY_QUEUE_NAME, data.country);
            json.put(KEY_PRIORITY, data.rating);
            json.put(KEY_RATING, data.bio);
            json.put(KEY_BONUS_BALANCE, data.lat);
            json.put(KEY_BALANCE, data.lon);
            json.put(KEY_PHOTO, data.nickname);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * As in the other models, a key that is absent or JSON null leaves its field unchanged.
     */
    @Override
    public void fromJson(JSONObject json) {

        try {

            // Keys are read in the same order toJson writes them, and a value of the wrong type
            // throws so the keys after it are skipped.
            if (json.has(KEY_ID) && !json.isNull(KEY_ID)) {
                setId(json.getInt(KEY_ID));
            }

            if (json.has(KEY_CODE) && !json.isNull(KEY_CODE)) {
                setCode(json.getString(KEY_CODE));
            }

            if (json.has(KEY_NAME) && !json.isNull(KEY_NAME)) {
                setName(json.getString(KEY_NAME));
            }

            if (json.has(KEY_CITY_ID) && !json.isNull(KEY_CITY_ID)) {
                // getInt also accepts numeric strings, so "12" becomes 12, and it truncates
                // fractions.
                setCityId(json.getInt(KEY_CITY_ID));
            }

            if (json.has(KEY_CITY_NAME) && !json.isNull(KEY_CITY_NAME)) {
                setCityName(json.getString(KEY_CITY_NAME));
            }

            if (json.has(KEY_SERVICE_ID) && !json.isNull(KEY_SERVICE_ID)) {
                setServiceId(json.getInt(KEY_SERVICE_ID));
            }

            if (json.has(KEY_SERVICE_NAME) && !json.isNull(KEY_SERVICE_NAME)) {
                setServiceName(json.getString(KEY_SERVICE_NAME));
            }

            if (json.has(KEY_QUEUE_ID) && !json.isNull(KEY_QUEUE_ID)) {
                setQueueId(json.getInt(KEY_QUEUE_ID));
            }

            if (json.has(KEY_QUEUE_NAME) && !json.isNull(KEY_QUEUE_NAME)) {
                setQueueName(json.getString(KEY_QUEUE_NAME));
            }

            if (json.has(KEY_PRIORITY) && !json.isNull(KEY_PRIORITY)) {
                // Priority is read as a double, so 3 becomes 3.0.
                setPriority(json.getDouble(KEY_PRIORITY));
            }

            if (json.has(KEY_RATING) && !json.isNull(KEY_RATING)) {
                // The rating is read as text, and a numeric JSON value is turned into its string
                // form, so 4.5 becomes "4.5".
                setRating(json.getString(KEY_RATING));
            }

            if (json.has(KEY_BONUS_BALANCE) && !json.isNull(KEY_BONUS_BALANCE)) {
                // Both balances are read with getDouble, so numeric strings such as "10.5" are
                // accepted.
                setBonusBalance(json.getDouble(KEY_BONUS_BALANCE));
            }

            if (json.has(KEY_BALANCE) && !json.isNull(KEY_BALANCE)) {
                setBalance(json.getDouble(KEY_BALANCE));
            }

            if (json.has(KEY_PHOTO) && !json.isNull(KEY_PHOTO)) {
                setPhoto(json.getString(KEY_PHOTO));
            }

        } catch (JSONException e) {
            // The exception is only printed, and fields read before the failure keep their new
            // values.
            e.printStackTrace();
        }
    }


}
