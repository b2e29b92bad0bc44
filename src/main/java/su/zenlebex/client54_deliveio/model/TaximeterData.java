/*
 * Carries one taximeter reading in a TaximeterEntity: paused, moving and stand-time flags, speed,
 * price, distance, four time counters, two cost strings and a description. The constructor sets
 * every field at once, and setters or fromJson then update single fields. toJson writes all
 * fourteen fields under fixed keys and names the three flags "isPaused", "isMoving" and
 * "isStandTimeActive". fromJson reads those same keys, so feeding toJson output back restores the
 * values.
 */
package su.zenlebex.client54_deliveio.model;

import android.os.Parcelable;

import app.db.entity.TaximeterEntity;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.ParcelableCreatorFactory;

public class TaximeterData extends Model<TaximeterEntity> {

    public static final Parcelable.Creator<TaximeterData> CREATOR = new ParcelableCreatorFactory().createCreator(TaximeterData.class);

    /**
     * Copies each argument into a new entity with no range or sign checks, so negative times or
     * prices pass through unchanged.
     */
    public TaximeterData(
            int id,
            boolean paused,
            boolean moving,
            boolean standTimeActive,
            float speed,
            long price,
            float distance,
            int standTime,
            int stopTime,
            int waitTime,
            int allTime,
            String distanceCost,
            String standCost,
            String description
    ) {
        super();

        data = new TaximeterEntity();

        data.id = id;
        data.paused = paused;
        data.moving = moving;
        data.standTimeActive = standTimeActive;
        data.speed = speed;
        data.price = price;
        data.distance = distance;
        data.standTime = standTime;
        data.stopTime = stopTime;
        data.waitTime = waitTime;
        data.allTime = allTime;
        data.distanceCost = distanceCost;
        data.standCost = standCost;
        data.description = description;
    }

    /**
     * The accessors below read and write the entity directly and do no validation.
     */
    public int getAllTime() {
        return data.allTime;
    }

    public String getDescription() {
        return data.description;
    }

    public float getDistance() {
        return data.distance;
    }

    public String getDistanceCost() {
        return data.distanceCost;
    }

    public long getPrice() {
        return data.price;
    }

    public float getSpeed() {
        return data.speed;
    }

    public String getStandCost() {
        return data.standCost;
    }

    public int getStandTime() {
        return data.standTime;
    }

    public int getStopTime() {
        return data.stopTime;
    }

    public int getWaitTime() {
        return data.waitTime;
    }

    public boolean isPaused() {
        return data.paused;
    }

    public boolean isStandTimeActive() {
        return data.standTimeActive;
    }

    public void setAllTime(int allTime) {
        data.allTime = allTime;
    }

    public void setDescription(String description) {
        data.description = description;
    }

    public void setDistance(float distance) {
        data.distance = distance;
    }

    public void setDistanceCost(String distanceCost) {
        data.distanceCost = distanceCost;
    }

    public void setId(Integer id) { this.data.id = id; }

    public void setMoving(boolean moving) {
        data.moving = moving;
    }

    public void setPaused(boolean paused) {
        data.paused = paused;
    }

    public void setPrice(long price) {
        data.price = price;
    }

    public void setSpeed(float speed) {
        data.speed = speed;
    }

    public void setStandCost(String standCost) {
        data.standCost = standCost;
    }

    public void setStandTime(int standTime) {
        data.standTime = standTime;
    }

    public void setStandTimeActive(boolean standTimeActive) {
        data.standTimeActive = standTimeActive;
    }

    public void setStopTime(int stopTime) {
        data.stopTime = stopTime;
    }

    public void setWaitTime(int waitTime) {
        data.waitTime = waitTime;
    }


    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Keys are written in a fixed order, so if one put throws, every key after it is
            // missing from the returned object.
            json.put("id", data.id);
            json.put("isPaused", data.paused);
            json.put("isMoving", data.moving);
            json.put("isStandTimeActive", data.standTimeActive);
            // The float is widened to double for put, and a NaN or infinite speed or distance
            // makes put throw JSONException.
            json.put("speed", data.speed);
            json.put("price", data.price);
            json.put("distance", data.distance);
            json.put("standTime", data.standTime);
            json.put("stopTime", data.stopTime);
            json.put("waitTime", data.waitTime);
            json.put("allTime", data.allTime);
            // A null cost or description string drops its key instead of writing JSON null.
            json.put("distanceCost", data.distanceCost);
            json.put("standCost", data.standCost);
            json.put("description", data.description);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        try {
            // Each key is read independently, and absent or JSON null keys keep their current
            // values; a value of the wrong type throws and stops the keys after it.
            if (json.has("id") && !json.isNull("id")) {
                setId(json.getInt("id"));
            }

            if (json.has("isPaused") && !json.isNull("isPaused")) {
                setPaused(json.getBoolean("isPaused"));
            }

            if (json.has("isMoving") && !json.isNull("isMoving")) {
                setMoving(json.getBoolean("isMoving"));
            }

            if (json.has("isStandTimeActive") && !json.isNull("isStandTimeActive")) {
                setStandTimeActive(json.getBoolean("isStandTimeActive"));
            }

            if (json.has("speed") && !json.isNull("speed")) {
                // The double from getDouble is narrowed to float, so extra digits are lost:
                // 12.3456789 reads back as about 12.345679.
                setSpeed((float)json.getDouble("speed"));
            }

            if (json.has("price") && !json.isNull("price")) {
                // getLong on a fractional number drops the fraction, so 12.9 becomes 12, and
                // numeric strings are coerced as well.
                setPrice(json.getLong("price"));
            }

            if (json.has("distance") && !json.isNull("distance")) {
                setDistance((float)json.getDouble("distance"));
            }

            if (json.has("standTime") && !json.isNull("standTime")) {
                // The time counters are ints, and getInt truncates a fractional value the same
                // way.
                setStandTime(json.getInt("standTime"));
            }

            if (json.has("stopTime") && !json.isNull("stopTime")) {
                setStopTime(json.getInt("stopTime"));
            }

            if (json.has("waitTime") && !json.isNull("waitTime")) {
                setWaitTime(json.getInt("waitTime"));
            }

            if (json.has("allTime") && !json.isNull("allTime")) {
                setAllTime(json.getInt("allTime"));
            }

            if (json.has("distanceCost") && !json.isNull("distanceCost")) {
                // getString also accepts a number and returns its text, so 150 becomes "150".
                setDistanceCost(json.getString("distanceCost"));
            }

            if (json.has("standCost") && !json.isNull("standCost")) {
                setStandCost(json.getString("standCost"));
            }

            if (json.has("description") && !json.isNull("description")) {
                setDescription(json.getString("description"));
            }

        } catch (JSONException e) {
            // The error is only printed, and fields set before the failing key keep their new
            // values.
            e.printStackTrace();
        }
    }

}
