/*
 * A counter with a fixed distance charge and no time charge. getDistanceAmount returns fixAmount
 * whatever the distance, getTimeAmount returns zero, and the inherited getAmount adds only the
 * stand charge. Stand seconds accumulate only while fixEnabled is true. The JSON holds the base
 * fields plus fix_amount, and fixEnabled is not saved.
 */
package su.zenlebex.client54_deliveio.taxometr.counters;

import android.os.Parcelable;

import java.math.BigDecimal;

import org.json.JSONObject;

import app.util2.LogUtils;
import app.util2.ParcelableCreatorFactory;

import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.Rate;

public class FixTaxCounter extends TaxCounter {
    public static final Parcelable.Creator<FixTaxCounter> CREATOR = new ParcelableCreatorFactory().createCreator
            (FixTaxCounter.class);
    public BigDecimal fixAmount = BigDecimal.ZERO;

    public void setFixAmount(BigDecimal price) {
        LogUtils.logDebug("skat", "Обновляем фикс счетчик. Новая цена: " + price);
        // Nothing is cached, so a new price applies at the next getAmount call.
        fixAmount = price;
    }

    public boolean fixEnabled = false;

    public FixTaxCounter() {
    }

    public FixTaxCounter(Order order, Rate rate, BigDecimal amount, boolean enabled) {
        // Fixed counters always get sort key 0.
        super(order, rate, 0);
        LogUtils.logDebug("skat", "Создаем фиксированный счетчик на тариф " + rate.getDisplayName());
        this.fixAmount = amount;
        this.fixEnabled = enabled;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("fix_amount", fixAmount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void fillFromJson(JSONObject data) {
        super.fillFromJson(data);
        try {
            // A missing key keeps the current fixAmount, zero on a fresh instance.
            if (data.has("fix_amount")) {
                fixAmount = new BigDecimal(data.getString("fix_amount"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int incStandTime() {
        if (fixEnabled) {
            // While disabled, standTime is left unchanged and 0 is returned, so the stand charge
            // stays at its current value.
            return ++standTime;
        } else {
            LogUtils.logDebug("skat", "Не учитываем стоянку на фикс тарифе");
            return 0;
        }
    }

    @Override
    public BigDecimal getDistanceAmount() {
        // Example: fixAmount 300 plus 90 counted stand seconds with no free minutes at 10 per
        // minute gives 300 + 15.00 = 315.
        return fixAmount;
    }

    @Override
    public BigDecimal getTimeAmount() {
        return BigDecimal.ZERO;
    }

}
