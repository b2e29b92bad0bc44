/*
 * Meters one trip under a Rate. Callers add distance in metres and tick the stand, total and wait
 * counters, which the cost functions divide by 60 as seconds. Static functions price each
 * quantity, and the instance getters feed the counters into them, so a subclass changes a charge
 * by overriding a getter. getAmount sums the distance, stand and time charges, while waiting is
 * priced apart. toJson and fillFromJson save and restore the state, and toStatJson and
 * buildInvoiceJson shape the figures for an invoice template.
 */
package su.zenlebex.client54_deliveio.taxometr.counters;

import android.os.Parcelable;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.AppUtils;
import app.util2.ParcelableCreatorFactory;

import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.ParcelableJsonObject;
import su.zenlebex.client54_deliveio.model.Rate;

public class TaxCounter extends ParcelableJsonObject {
    public static final Parcelable.Creator<TaxCounter> CREATOR = new ParcelableCreatorFactory().createCreator
            (TaxCounter.class);
    /**
     * Fourteen significant digits, half-up, for intermediate divisions; money results are then set
     * to two decimals.
     */
    protected static final MathContext precision = new MathContext(14, RoundingMode.HALF_UP);

    public Order order;
    public int sortKey = 0;
    public Rate rate;
    public boolean enabled = false;
    /**
     * Metres as a double; pricing truncates it to whole metres.
     */
    public double distance = 0d;
    public int standTime = 0;
    public int totalTime = 0;
    public int waitTime = 0;

    public TaxCounter() {
    }

    public TaxCounter(Order order, Rate rate, int sortKey) {
        this.order = order;
        this.rate = rate;
        this.sortKey = sortKey;
    }

    /**
     * fillFromJson dispatches to any subclass override during construction; a subclass field with
     * an initializer would be reset after this returns.
     */
    public TaxCounter(JSONObject data) {
        fillFromJson(data);
    }

    /**
     * The body is empty, so the error messages that callers build are dropped.
     */
    public static void logError(Rate rate, String s) {
        // No-op.
    }

    public static BigDecimal getDistanceCost(int distance, Rate rate) {
        BigDecimal distTemp = BigDecimal.ZERO;
        // Metres to kilometres, truncated to three decimals: 12567 m gives 12.567 km.
        BigDecimal mDistanceKm = BigDecimal.valueOf(distance)
                .divide(BigDecimal.valueOf(1000), 3, RoundingMode.DOWN);

        // With no modifiers, the skipped kilometres are removed first, then kilometres past
        // secondFareStart use the second fare. Example: 12.5 km, skip 2, second start 5, fares 20
        // and 15 give chargeable 10.5, so 5 × 20 + 5.5 × 15 = 182.5; below the threshold the
        // charge is max(chargeable, 0) × 20.
        if (rate.getModifierCount() == 0) { //простой тариф
            BigDecimal chargeable = mDistanceKm.subtract(new BigDecimal(rate.getSkipFirstKm()));
            if ((rate.getSecondFareStart() > 0 && mDistanceKm.doubleValue() > rate.getSecondFareStart()) && chargeable.compareTo(new BigDecimal(rate.getSecondFareStart())) > 0) {
                distTemp = new BigDecimal(rate.getSecondFareStart()).multiply(rate.getFarePerKm())
                        .add(chargeable.subtract(new BigDecimal(rate.getSecondFareStart()))
                                .multiply(rate.getSecondFarePerKm()));
            } else {
                distTemp = chargeable.max(BigDecimal.ZERO)
                        .multiply(rate.getFarePerKm());
            }
        } else { //хитрый тариф
            // In the tiered tariff, the plain per-km fare covers only the span up to the first
            // start, less the skipped kilometres.
            distTemp = mDistanceKm.min(rate.getStarts().get(0))
                    .subtract(BigDecimal.valueOf(rate.getSkipFirstKm()))
                    .max(BigDecimal.ZERO).multiply(rate.getFarePerKm());
            int i = -1;
            // i becomes the last tier whose start lies below the distance, or stays -1 if the trip
            // has not passed the first start.
            for (int j = 0; j < rate.getModifierCount(); j++) {
                if (rate.getStarts().get(j).compareTo(mDistanceKm) < 0) {
                    i = j;
                }
            }

            BigDecimal addPrice = BigDecimal.ZERO;
            if (i != -1) {
                // Full tiers before i are charged whole and tier i only up to the distance, each
                // part rounded to cents. Example: starts 3 and 10, costs 25 and 18, farePerKm 30
                // and 12 km give 3 × 30 + 7 × 25 + 2 × 18 = 301.
                for (int j = 0; j < i; j++) {
                    addPrice = addPrice.add(
                            rate.getStarts().get(j + 1).subtract(rate.getStarts().get(j))
                                    .multiply(rate.getCosts().get(j)).setScale(2, RoundingMode.HALF_UP)
                    );
                }
                addPrice = addPrice.add(
                        mDistanceKm.subtract(rate.getStarts().get(i))
                                .multiply(rate.getCosts().get(i)).setScale(2, RoundingMode.HALF_UP)
                );
            }
            distTemp = distTemp.add(addPrice);
        }

        // Only a positive markup percentage rescales and rounds to cents: 301 at 10 % gives
        // 331.10. Otherwise the sum keeps whatever scale the multiplication produced.
        if (rate.getMarkupRatio() > 0) {
            distTemp = distTemp.multiply(BigDecimal.valueOf(rate.getMarkupRatio() + 100))
                    .divide(BigDecimal.valueOf(100), precision)
                    .setScale(2, RoundingMode.HALF_UP);
        }
        return distTemp;
    }

    public static BigDecimal getStandCost(int standTime, Rate rate) {
        BigDecimal r = BigDecimal.ZERO;
        // Seconds become minutes, less the free stationary minutes, floored at zero, then times
        // the per-minute fare: 450 s with 3 free minutes at 10 gives 4.5 × 10 = 45.00.
        r = BigDecimal.valueOf(standTime)
                .divide(BigDecimal.valueOf(60), precision)
                .subtract(BigDecimal.valueOf(rate.getFreeStationaryTime()), precision)
                .max(BigDecimal.ZERO)
                .multiply(rate.getStationaryFare())
                .setScale(2, precision.getRoundingMode());
        return r;
    }

    public static BigDecimal getTimeCost(int time, Rate rate) {
        BigDecimal r = BigDecimal.ZERO;
        // Counts billable units of timeUnitSize minutes, so freeTime is in units, and any started
        // unit is charged whole. Example: 1000 s, 5-minute units, 1 free unit and fare 20 give
        // 3.33 − 1 = 2.33, rounded up to 3, so 60.00.
        r = BigDecimal.valueOf(time)
                .divide(BigDecimal.valueOf(60)
                        .multiply(BigDecimal.valueOf(rate.getTimeUnitSize())), precision)
                .subtract(BigDecimal.valueOf(rate.getFreeTime()))
                .max(BigDecimal.ZERO)
                .setScale(0, RoundingMode.UP)
                .multiply(rate.getTimeUnitFare())
                .setScale(2, precision.getRoundingMode());
        return r;
    }

    public static BigDecimal getWaitCost(int time, Rate rate) {
        BigDecimal r = BigDecimal.ZERO;
        // A per-minute waiting rate applied to seconds: 90 s at 4 gives 6.00.
        r = BigDecimal.valueOf(time).multiply(rate.getWaitingRate(), precision)
                .divide(BigDecimal.valueOf(60), 2, precision.getRoundingMode());
        return r;
    }

    public JSONObject toStatJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("stand", standTime);
            // Money parts go in as two-decimal strings while amount stays a BigDecimal.
            json.put("standAmount", String.format(Locale.ENGLISH, "%.2f", getStandAmount()));

            json.put("time", totalTime);
            json.put("timeAmount", String.format(Locale.ENGLISH, "%.2f", getTimeAmount()));

            json.put("dist", distance);
            json.put("distAmount", String.format(Locale.ENGLISH, "%.2f", getDistanceAmount()));

            json.put("amount", getAmount());

            json.put("sort", sortKey);
        } catch (JSONException e) {
            logError(rate, "Ошибка формирования json " + e.getStackTrace().toString());
        }
        return json;
    }

    public BigDecimal getAmount() {
        // Wait cost is not included; subclasses alter the total by overriding the part getters or
        // this method.
        return getDistanceAmount().add(getStandAmount()).add(getTimeAmount());
    }

    public Rate getRate() {
        return rate;
    }

    public String getRateName() {
        return rate.getDisplayName();
    }

    public int incTotalTime() {
        return ++totalTime;
    }

    public double addDistance(double mDist) {
        distance += mDist;
        return distance;
    }

    public int incStandTime() {
        return ++standTime;
    }

    public int incWaitTime() {
        return ++waitTime;
    }

    public BigDecimal getDistanceAmount() {
        // The cast drops fractional metres: 1234.9 m is priced as 1234 m.
        return getDistanceCost((int) distance, rate);
    }

    public BigDecimal getStandAmount() {
        return getStandCost(standTime, rate);
    }

    public BigDecimal getTimeAmount() {
        return getTimeCost(totalTime, rate);
    }

    public BigDecimal getWaitAmount() {
        return getWaitCost(waitTime, rate);
    }

    public String formatStandTime() {
        return AppUtils.formatHms(standTime);
    }

    public String formatWaitTime() {
        return AppUtils.formatHms(waitTime);
    }

    public String formatTotalTime() {
        return AppUtils.formatHms(totalTime);
    }

    public String renderTemplate(boolean print) {
        String templatePath = "assets/templates/invoice/counters";
        if (print) templatePath = "assets/templates/invoice/print/counters";
        try {
            // print picks the print template directory; a JSONException from building the map
            // yields null instead of text.
            return AppUtils.renderTemplate(templatePath, toMap(this.buildInvoiceJson()));
        } catch (JSONException e) {
            logError(rate, "Ошибка формирования json " + e.getStackTrace().toString());
            return null;
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (rate != null) {
                json.put("rate", rate.toJson());
            }
            json.put("dist", distance);
            json.put("standTime", standTime);
            json.put("totalTime", totalTime);
            json.put("waitTime", waitTime);
            json.put("sortKey", sortKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public void fillFromJson(JSONObject data) {
        try {
            // Each key is optional, and a missing one keeps the current value; because one try
            // covers all keys, a failure stops reading the rest.
            if (data.has("rate")) {
                Rate rate = new Rate();
                rate.fillFromJson(data.getJSONObject("rate"));
                this.rate = rate;
            }
            if (data.has("dist")) distance = data.getDouble("dist");
            if (data.has("standTime")) standTime = data.getInt("standTime");
            if (data.has("totalTime")) totalTime = data.getInt("totalTime");
            if (data.has("waitTime")) waitTime = data.getInt("waitTime");
            if (data.has("sortKey")) sortKey = data.getInt("sortKey");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected JSONObject buildInvoiceJson() {
        JSONObject json = toStatJson();
        try {
            json.put("name", getRateName());
            // Overwrites the stat values in place for display: 12500 m becomes "12.50", the times
            // pass through AppUtils.formatHms, and amount becomes a two-decimal string.
            json.put("dist", String.format(Locale.ENGLISH, "%.2f", json.getDouble("dist") / 1000));
            json.put("stand", AppUtils.formatHms(json.getInt("stand")));
            json.put("time", AppUtils.formatHms(json.getInt("time")));
            json.put("amount", String.format(Locale.ENGLISH, "%.2f", json.getDouble("amount")));
        } catch (JSONException e) {
            logError(rate, "Ошибка формирования json " + e.getStackTrace().toString());
        }
        return json;
    }

    public String describe() {
        // Minutes use integer division, so 150 s shows as 2.
        return String.format("Rate: %s, dist %.2f, standtime %d(%d), alltime %d(%d)",
                rate.getDisplayName(), distance, standTime, standTime / 60, totalTime, totalTime / 60);
    }
}
