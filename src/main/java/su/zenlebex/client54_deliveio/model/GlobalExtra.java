/*
 * Represents an extra option for orders, with its name, prices, rate, queue, access and icon
 * stored in a FilterEntity held in the inherited data field. fromJson accepts both snake_case and
 * camelCase keys, while toJson writes snake_case only. toOrderExtra turns the extra into an
 * OrderExtra with a count of one. describe builds a price summary, and appliesTo decides from
 * queue and access whether the extra applies.
 */
package su.zenlebex.client54_deliveio.model;

import android.content.Context;
import android.os.Parcelable;

import app.db.entity.FilterEntity;

import java.math.BigDecimal;

import org.json.JSONObject;

import app.util2.AppUtils;
import app.util2.ParcelableCreatorFactory;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;

/**
 * Each property is kept in a FilterEntity field of a different name; the setter and getter pairs
 * below are the only mapping between the two.
 */
public class GlobalExtra extends Model<FilterEntity> {
    public static final Parcelable.Creator<GlobalExtra> CREATOR = new ParcelableCreatorFactory().createCreator(GlobalExtra.class);


    /**
     * Starts with an empty entity so that setters and fromJson have somewhere to write.
     */
    public GlobalExtra() {
        data = new FilterEntity();
    }

    /**
     * Parses into a fresh entity; fromJson swallows malformed input, which can leave the extra
     * only partly filled.
     */
    public GlobalExtra(JSONObject data) {
        this.data = new FilterEntity();
        fromJson(data);
    }

    public GlobalExtra(FilterEntity data) {
        this.data = data;
    }

    public void setAllowMultiple(boolean allowMultiple) {
        data.flag = allowMultiple;
    }

    public void setDefault(boolean aDefault) {
        data.includeAll = aDefault;
    }

    /**
     * Unlike the other setters, returns the value it stores.
     */
    public String setIconColor(String iconColor) {
        return data.note = iconColor;
    }

    public void setIconName(String iconName) {
        data.description = iconName;
    }

    public void setId(int id) {
        data.filterId = id;
    }

    public void setMaxValue(Integer maxValue) {
        data.limit = maxValue;
    }

    public void setName(String name) {
        data.code = name;
    }

    public void setPrice(BigDecimal price) {
        data.minimum = price;
    }

    public void setPricePercent(BigDecimal pricePercent) {
        data.maximum = pricePercent;
    }

    public void setQueueId(Integer queueId) {
        data.maxCount = queueId;
    }

    public void setRate(Rate rate) {
        data.rate = rate;
    }

    public void setRateId(Integer rateId) {
        data.minCount = rateId;
    }

    public void setShortName(String shortName) {
        data.title = shortName;
    }

    @Override
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            data.put("id", this.data.filterId);
            data.put("name", this.data.code);
            data.put("short_name", this.data.title);
            data.put("price", this.data.minimum);
            data.put("price_percent", this.data.maximum);
            data.put("rate_id", this.data.minCount);
            data.put("queue_id", this.data.maxCount);
            data.put("default", this.data.includeAll);
            data.put("access", this.data.mode);
            data.put("allow_multiple", this.data.flag);
            data.put("max_value", this.data.limit);
            data.put("icon_name", this.data.description);
            data.put("icon_color", this.data.note);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return data;
        }
    }

    @Override
    public void fromJson(JSONObject data) {
        try {
            if (data.has("id") && !data.isNull("id")) {
                this.setId(data.getInt("id"));
            }
            if (data.has("extraId") && !data.isNull("extraId")) {
                this.setId(data.getInt("extraId"));
            }
            if (data.has("name") && !data.isNull("name")) {
                this.setName(data.getString("name"));
            }
            if (data.has("short_name") && !data.isNull("short_name")) {
                this.setShortName(data.getString("short_name"));
            } else if (data.has("shortName") && !data.isNull("shortName")) {
                this.setShortName(data.getString("shortName"));
            }
            if (data.has("price") && !data.isNull("price")) {
                // Price is read as text, so numeric and string JSON values both work; a
                // non-numeric string throws, and the catch below then skips every later key.
                this.setPrice(new BigDecimal(data.getString("price")));
            }
            if (data.has("price_percent") && !data.isNull("price_percent")) {
                this.setPricePercent(new BigDecimal(data.getString("price_percent")));
            } else if (data.has("pricePercent") && !data.isNull("pricePercent")) {
                this.setPricePercent(new BigDecimal(data.getString("pricePercent")));
            }
            if (data.has("rate_id") && !data.isNull("rate_id")) {
                this.setRateId(data.getInt("rate_id"));
            } else if (data.has("rateId") && !data.isNull("rateId")) {
                this.setRateId(data.getInt("rateId"));
            }
            if (data.has("rate") && !data.isNull("rate")) {
                Rate rate = new Rate();
                rate.fromJson(data.getJSONObject("rate"));
                this.setRate(rate);
            }
            if (data.has("queue_id") && !data.isNull("queue_id")) {
                this.setQueueId(data.getInt("queue_id"));
            } else if (data.has("queueId") && !data.isNull("queueId")) {
                this.setQueueId(data.getInt("queueId"));
            }
            if (data.has("default") && !data.isNull("default")) {
                this.setDefault(data.getBoolean("default"));
            }
            if (data.has("access") && !data.isNull("access")) {
                this.setAccess(data.getString("access"));
            }
            if (data.has("allow_multiple") && !data.isNull("allow_multiple")) {
                this.setAllowMultiple(data.getBoolean("allow_multiple"));
            } else if (data.has("allowMultiple") && !data.isNull("allowMultiple")) {
                this.setAllowMultiple(data.getBoolean("allowMultiple"));
            }
            if (data.has("max_value") && !data.isNull("max_value")) {
                this.setMaxValue(data.getInt("max_value"));
            } else if (data.has("maxValue") && !data.isNull("maxValue")) {
                this.setMaxValue(data.getInt("maxValue"));
            }
            if (data.has("icon_name") && !data.isNull("icon_name")) {
                this.setIconName(data.getString("icon_name"));
            } else if (data.has("iconName") && !data.isNull("iconName")) {
                this.setIconName(data.getString("iconName"));
            }
            if (data.has("icon_color") && !data.isNull("icon_color")) {
                this.setIconColor(data.getString("icon_color"));
            } else if (data.has("iconColor") && !data.isNull("iconColor")) {
                this.setIconColor(data.getString("iconColor"));
            }
            // A nested icon object overrides the flat icon keys read above, and it must hold both
            // name and color or the catch is reached.
            if (data.has("icon") && !data.isNull("icon")) {
                JSONObject icon = data.getJSONObject("icon");
                this.setIconName(icon.getString("name"));
                this.setIconColor(icon.getString("color"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public String getAccess() {
        return data.mode;
    }

    public boolean isAllowMultiple() {
        return data.flag;
    }

    public boolean isDefault() {
        return data.includeAll;
    }

    public String getIconColor() {
        // Falls back to white when no colour is stored.
        return data.note == null || data.note.isEmpty() ? "#ffffff" : data.note;
    }

    public String getIconName() {
        return data.description;
    }

    public String getName() {
        return data.code;
    }

    /**
     * Copies id, prices and rate id into a new OrderExtra with count 1 and keeps a back-reference
     * to this extra; getEntityId must return an Integer or the cast throws ClassCastException.
     */
    public OrderExtra toOrderExtra() {
        OrderExtra orderExtra = new OrderExtra();
        orderExtra.setExtraId((Integer) getEntityId());
        orderExtra.setCount(1);
        orderExtra.setPrice(getPrice());
        orderExtra.setPricePercent(getPricePercent());
        orderExtra.setRateId(getRateId());

        if (getRate() != null) {
            orderExtra.setRate(getRate());
        }

        orderExtra.setGlobalExtra(this);

        return orderExtra;
    }

    public BigDecimal getPrice() {
        return data.minimum;
    }

    public BigDecimal getPricePercent() {
        return data.maximum;
    }

    @Override
    public String toString() {
        // Same text as describe, using the application context obtained from App.
        return describe(App.getAppContext());
    }

    public Integer getQueueId() {
        return data.maxCount;
    }

    public Rate getRate() {
        return data.rate;
    }

    public Integer getRateId() {
        return data.minCount;
    }

    public String getShortName() {
        return data.title;
    }

    /**
     * Joins the non-zero parts with ' + ': price 50, price percent 10 and no rate give '50 + 10%';
     * with nothing set, the result is '0'.
     */
    public String describe(Context context) {
        String str = "";
        if (this.getPrice() != null && this.getPrice().signum() != 0) {
            str = this.getPrice().toString();
        }

        if (this.getPricePercent() != null && this.getPricePercent().signum() != 0) {
            String pricePercentStr = String.format("%s%%", this.getPricePercent().toString());
            str = AppUtils.isBlank(str) ? pricePercentStr : str + " + " + pricePercentStr;
        }

        // A rate object takes precedence; without one, a non-zero rate id adds the localized rate
        // label.
        if (this.data.rate != null) {
            str = AppUtils.isBlank(str) ? this.data.rate.describe(context) : str + " + " + data.rate.describe(context);
        } else if (this.getRateId() != null && this.getRateId() != 0) {
            String rateStr;
            if (this.getRate() != null) {
                rateStr = this.getRate().toString();
            } else {
                rateStr = context.getString(R.string.rate);
            }
            str = AppUtils.isBlank(str) ? rateStr : str + " + " + rateStr;
        }

        if (AppUtils.isBlank(str)) {
            str = "0";
        }
        return str;
    }

    /**
     * An extra bound to a queue applies only to that queue id, and an extra without a queue
     * applies to any id, including null. In both cases access must contain 'all' or 'driver' as a
     * substring. Example: queue 3 and an extra with no queue and access 'driver' give true; the
     * same extra with access 'client' gives false.
     */
    public boolean appliesTo(Integer queueId) {
        boolean valid;
        if (this.getQueueId() != null && queueId != null) {
            valid = this.getQueueId().equals(queueId);
        } else {
            valid = this.getQueueId() == null;
        }
        if (!AppUtils.isBlank(this.getAccess())
                && (this.getAccess().contains("all")
                || this.getAccess().contains("driver"))
        ) {
            return valid;
        }
        return false;
    }

    public void setAccess(String access) {
        data.mode = access;
    }
}
