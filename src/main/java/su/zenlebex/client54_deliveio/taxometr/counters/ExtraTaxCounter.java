/*
 * A counter for a global extra priced under a rate. It keeps the base counters, adds the rate's
 * pick-up charge and applies a minimum fare, and its invoice entry is named after the extra. The
 * extra is saved under "globalExtra" next to the base JSON fields and rebuilt from there.
 */
package su.zenlebex.client54_deliveio.taxometr.counters;

import android.os.Parcelable;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.ParcelableCreatorFactory;

import su.zenlebex.client54_deliveio.model.GlobalExtra;
import su.zenlebex.client54_deliveio.model.Rate;

public class ExtraTaxCounter extends TaxCounter {
    public static final Parcelable.Creator<ExtraTaxCounter> CREATOR = new ParcelableCreatorFactory().createCreator
            (ExtraTaxCounter.class);
    private GlobalExtra globalExtra;

    public ExtraTaxCounter() {
    }

    public ExtraTaxCounter(GlobalExtra extra, Rate rate, int sortKey) {
        // No order is kept for an extra, so the base receives null.
        super(null, rate, sortKey);
        globalExtra = extra;
    }

    @Override
    public BigDecimal getAmount() {
        BigDecimal result = BigDecimal.ZERO;
        result = result.add(super.getAmount());
        result = result.add(rate.getPickUp());
        // Pick-up is added to the base distance, stand and time sum, and the minimum fare wins
        // unless the sum exceeds it: 80 + 30 = 110 against a minimum of 150 gives 150.
        if (result.compareTo(rate.getMinFare()) > 0) {
            return result;
        } else return rate.getMinFare();
    }

    public GlobalExtra getGlobalExtra() {
        return globalExtra;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("globalExtra", globalExtra.toJson());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void fillFromJson(JSONObject data) {
        super.fillFromJson(data);
        try {
            if (data.has("globalExtra")) {
                globalExtra = new GlobalExtra(data.getJSONObject("globalExtra"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected JSONObject buildInvoiceJson() {
        JSONObject json = super.buildInvoiceJson();
        try {
            // Replaces the rate name set by the base invoice JSON with the extra's short name.
            json.put("name", getGlobalExtra().getShortName());
        } catch (JSONException e) {
            logError(rate, "Ошибка формирования json " + e.getStackTrace().toString());
        }
        return json;
    }

    public ExtraTaxCounter(JSONObject data) {
        // The base constructor's fillFromJson call reaches this class's override, and globalExtra
        // has no initializer, so the extra read there survives.
        super(data);
    }

}
