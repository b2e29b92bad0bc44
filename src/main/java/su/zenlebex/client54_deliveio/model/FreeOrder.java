/*
 * Holds one order offered to drivers, built either from a pipe-delimited server line by parse or
 * from JSON by fromJson, and written back out by toJson. parse splits the line into positional
 * fields and unescapes them. It then splits the amount field into amount, discount and margins and
 * calls calculateTotal to derive total as a BigDecimal. Extras named in the line are matched
 * against the caller's list of GlobalExtra and their short names are appended to the comment.
 * updateDistance sets distance from a device location once coordinates are known; other code reads
 * the public fields directly or through the getters.
 */
package su.zenlebex.client54_deliveio.model;

import android.graphics.Color;
import android.location.Location;
import android.os.Parcelable;
import android.util.SparseIntArray;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.AppUtils;
import app.util2.LogUtils;
import app.util2.ParcelableCreatorFactory;

public class FreeOrder extends ParcelableJsonObject {
    /**
     * Parcelable creator built by the shared factory for this class, as the Android Parcelable
     * contract expects a static CREATOR field.
     */
    public static final Parcelable.Creator<FreeOrder> CREATOR = new ParcelableCreatorFactory().createCreator(FreeOrder.class);

    public Integer orderId;
    public Integer regionId;
    public String margin;
    public String marginPercent;
    public String discount;
    public String amount;
    public String source;
    public String destination;
    public String comment;
    public String name;
    /**
     * Zero in both latitude and longitude counts as an unknown position, and updateDistance skips
     * such orders.
     */
    public float latitude = 0.0F;
    public float longitude = 0.0F;
    /**
     * Metres to the order's coordinates as set by updateDistance through Location.distanceTo;
     * stays 0 until then.
     */
    public float distance = 0.0F;
    public String regTime;
    public String service;
    public Double weight;
    public boolean abandoned;
    /**
     * Packed colour ints from Color.parseColor, or null when the field is absent, blank or
     * unparseable.
     */
    public Integer foregroundColor = null;
    public Integer backgroundColor = null;
    public String counterparty;
    public String info = "";
    /**
     * Extras from the caller's list that this order uses at least once; fromJson appends to this
     * list rather than replacing it.
     */
    public ArrayList<GlobalExtra> extras = new ArrayList<>();
    /**
     * Derived by calculateTotal from amount, discount and margins; toJson does not write it.
     */
    public BigDecimal total;

    /**
     * Parses the line only when check is true; otherwise every field keeps its default, and extras
     * serves only as the lookup list for parse.
     */
    public FreeOrder(String str, boolean check, List<GlobalExtra> extras) {
        if (check) {
            this.parse(str, extras);
        }
    }

    /**
     * Fills the fields from a JSON string through the inherited fromJsonString.
     */
    public FreeOrder(String json) {
        fromJsonString(json);
    }

    // The modifier is a sign followed by either an absolute value or a percentage ending in '%'
    private BigDecimal applyModifier(BigDecimal amount, String modifier) {
        // Returns only the adjustment, not the adjusted amount: '+10%' on 200 gives 20, while
        // '-15' gives -15 whatever the amount is; calculateTotal adds the result to its running
        // total.
        char sign = modifier.charAt(0);
        BigDecimal ret;
        if (modifier.contains("%")) {
            // Drops the sign and the last character, expected to be the '%', and moves the point
            // two places left, so '+12.5%' yields 0.125; anything else left in the text makes the
            // BigDecimal constructor throw NumberFormatException.
            BigDecimal pct = new BigDecimal(modifier.substring(1, modifier.length() - 1).trim()).movePointLeft(2);
            ret = amount.multiply(pct);
        } else {
            // Absolute modifiers ignore amount entirely.
            ret = new BigDecimal(modifier.substring(1));
        }
        return sign == '-' ? ret.negate() : ret;
    }

    public void parse(String str, List<GlobalExtra> extras) {
        // Fields are split on a literal pipe; at least four are needed, since command[3] is read
        // without a length check.
        String[] command = str.split("\\|");
        for (int i = 0; i < command.length; i++) {
            // Escaped pipe and semicolon sequences are restored only after splitting, so an
            // escaped pipe inside a field does not split it.
            command[i] = command[i].replace("\\u007C", "|");
            command[i] = command[i].replace("\\u003B", ";");
        }
        LogUtils.logDebug("FreeOrder", "Создаем свободный заказ по строке " + str + " кол-во параметров: " + command.length + " " + Arrays.toString(command));
        // A non-numeric order or region id throws NumberFormatException out of parse.
        this.orderId = Integer.parseInt(command[0]);
        this.regionId = Integer.parseInt(command[1]);

        // Amount field: "<amount>[-<discount>][+<margin>[+<marginPercent>]]"
        String total = command[2];
        // Worked example: '500-50+30+5%' splits into '500-50', '30' and '5%', giving margin 30 and
        // marginPercent 5%; then '500-50' gives amount 500 and discount 50, and calculateTotal
        // yields 500 - 50 + 30 + 25 = 505.
        if (total.contains("+")) {
            String[] totals = total.split("\\+");
            if (totals.length > 2) {
                this.marginPercent = totals[2];
            }
            // A percentage in the second part replaces any marginPercent taken from the third part
            // just above, and margin stays null in that case.
            if (totals[1].contains("%")) {
                this.marginPercent = totals[1];
            } else {
                this.margin = totals[1];
            }
            total = totals[0];
        }
        // Only the first two dash-separated pieces are used, so with '500-50-10' the discount is
        // 50 and the trailing 10 is ignored.
        if (total.contains("-")) {
            String[] totals = total.split("-");
            total = totals[0];
            this.discount = totals[1];
        }
        amount = total;
        // A blank leading amount, as with '-50' where splitting leaves an empty first piece, keeps
        // the raw field text as amount and leaves total unset.
        if (!AppUtils.isBlank(amount)) {
            calculateTotal();
        } else {
            amount = command[2];
        }

        this.source = command[3];
        // Missing optional fields become empty strings, so comment is never null by the time
        // extras are appended to it below.
        this.destination = command.length > 4 ? command[4] : "";
        this.comment = command.length > 5 ? command[5] : "";
        this.name = command.length > 6 ? command[6] : "";
        try {
            // Any failure here, including a missing ninth field, is caught and only logged;
            // latitude may already be set when longitude fails.
            if (command.length > 7) {
                this.latitude = Float.parseFloat(command[7]);
                this.longitude = Float.parseFloat(command[8]);
            }
        } catch (Exception e) {
            LogUtils.logDebug("FreeOrder", "FreeOrderModel empty lat lon");
        }

        this.regTime = command.length > 9 ? command[9] : "";
        this.service = command.length > 10 ? command[10] : "";
        // Unlike the coordinates, a non-numeric weight throws NumberFormatException out of parse.
        this.weight = command.length > 11 ? Double.parseDouble(command[11]) : null;

        // Reset first so that a blank, absent or unparseable colour leaves null rather than a
        // value from an earlier parse.
        this.foregroundColor = null;
        if (command.length > 12 && !AppUtils.isBlank(command[12])) {
            try {
                this.foregroundColor = Color.parseColor(command[12]);
            } catch (Exception e) {
            }
        }

        this.backgroundColor = null;
        if (command.length > 13 && !AppUtils.isBlank(command[13])) {
            try {
                this.backgroundColor = Color.parseColor(command[13]);
            } catch (Exception e) {
            }
        }

        // Example: '3x2,5x1', with the caller's list holding extras whose ids are 3 and 5, adds
        // both to extras and appends their short names to comment as 'A x2, B'.
        if (command.length > 14) {
            // Extras are listed as comma separated "<id>x<count>" pairs
            try {
                List<String> extraNames = new ArrayList<>();
                SparseIntArray extraCount = new SparseIntArray();
                String[] extraIds = command[14].split(",");
                for (String id : extraIds) {
                    if (!id.isEmpty()) {
                        String[] split = id.split("x");
                        // A repeated id keeps the last count given for it, since
                        // SparseIntArray.append falls back to put for keys that are not ascending.
                        extraCount.append(Integer.parseInt(split[0]), Integer.parseInt(split[1]));
                    }
                }
                // Walks the caller's list rather than the ids in the line, so names follow that
                // list's order and ids missing from it are ignored; get returns 0 for ids the line
                // does not mention.
                for (GlobalExtra extra : extras) {
                    int count = extraCount.get((Integer) extra.getEntityId());
                    if (count > 0) {
                        this.extras.add(extra);
                    }
                    if (count == 1) {
                        extraNames.add(extra.getShortName());
                    } else {
                        if (count > 1) {
                            extraNames.add(String.format(Locale.ENGLISH, "%s x%d", extra.getShortName(), count));
                        }
                    }
                }
                // The separating space is appended even when no extra matched.
                this.comment += String.format(" %s", AppUtils.join(extraNames, ", "));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (command.length > 15) {
            this.counterparty = command[15];
        }

        if (command.length > 16 && !AppUtils.isBlank(command[16])) {
            // Only the exact text 'True' sets abandoned; any other non-blank value clears it, and
            // a blank value leaves it untouched.
            this.abandoned = command[16].equals("True");
        }

        if (command.length > 17 && !AppUtils.isBlank(command[17])) {
            // info keeps its empty-string default when the field is absent or blank.
            this.info = command[17];
        }
    }

    public void setAbandoned(boolean abandoned) {
        this.abandoned = abandoned;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setBackgroundColor(Integer backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCounterparty(String counterparty) {
        this.counterparty = counterparty;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public void updateDistance(Location location) {
        // Coordinates of exactly 0,0 count as unknown; when the update is skipped, distance keeps
        // its previous value.
        if (location != null && (this.latitude != 0 || this.longitude != 0)) {
            Location freeOrderLocation = new Location("");
            freeOrderLocation.setLatitude(this.latitude);
            freeOrderLocation.setLongitude(this.longitude);
            setDistance(location.distanceTo(freeOrderLocation));
        }
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setForegroundColor(Integer foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setOrderId(Integer orderId) {
        this.orderId = orderId;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public void setMargin(String margin) {
        this.margin = margin;
    }

    public void setMarginPercent(String marginPercent) {
        this.marginPercent = marginPercent;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRegionId(Integer regionId) {
        this.regionId = regionId;
    }

    public void setRegTime(String regTime) {
        this.regTime = regTime;
    }

    public void setService(String service) {
        this.service = service;
    }

    @Override
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            data.put("id", this.orderId);
            data.put("region_id", this.regionId);
            data.put("margin", this.margin);
            data.put("marginPercent", this.marginPercent);
            data.put("discount", this.discount);
            data.put("amount", this.amount);
            data.put("src", this.source);
            data.put("dst", this.destination);
            data.put("comment", this.comment);
            data.put("name", this.name);
            data.put("lat", this.latitude);
            data.put("lon", this.longitude);
            data.put("dist", this.distance);
            data.put("regtime", this.regTime);
            data.put("service", this.service);
            data.put("backgroundColor", this.backgroundColor);
            data.put("foregroundColor", this.foregroundColor);
            data.put("counterparty", this.counterparty);
            data.put("isAbandoned", this.abandoned);
            data.put("extras", this.extras);

            // Replaces the 'extras' entry written above with an array of each extra's own toJson
            // output.
            if (this.extras != null) {
                JSONArray jExtras = new JSONArray();
                for (GlobalExtra extra : this.extras) {
                    jExtras.put(extra.toJson());
                }
                data.put("extras", jExtras);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public void fromJson(JSONObject data) {
        try {
            if (data.has("id") && !data.isNull("id")) {
                this.setOrderId(data.getInt("id"));
            }
            if (data.has("region_id") && !data.isNull("region_id")) {
                this.setRegionId(data.getInt("region_id"));
            }
            if (data.has("margin") && !data.isNull("margin")) {
                this.setMargin(data.getString("margin"));
            }
            if (data.has("marginPercent") && !data.isNull("marginPercent")) {
                this.setMarginPercent(data.getString("marginPercent"));
            }
            if (data.has("discount") && !data.isNull("discount")) {
                this.setDiscount(data.getString("discount"));
            }
            if (data.has("amount") && !data.isNull("amount")) {
                this.setAmount(data.getString("amount"));
            }
            if (data.has("src") && !data.isNull("src")) {
                this.setSource(data.getString("src"));
            }
            if (data.has("dst") && !data.isNull("dst")) {
                this.setDestination(data.getString("dst"));
            }
            if (data.has("comment") && !data.isNull("comment")) {
                this.setComment(data.getString("comment"));
            }
            if (data.has("name") && !data.isNull("name")) {
                this.setName(data.getString("name"));
            }
            // Doubles are narrowed to float, keeping about seven significant digits.
            if (data.has("lat") && !data.isNull("lat")) {
                this.setLatitude((float) data.getDouble("lat"));
            }
            if (data.has("lon") && !data.isNull("lon")) {
                this.setLongitude((float) data.getDouble("lon"));
            }
            if (data.has("dist") && !data.isNull("dist")) {
                this.setDistance((float) data.getDouble("dist"));
            }
            if (data.has("regtime") && !data.isNull("regtime")) {
                this.setRegTime(data.getString("regtime"));
            }
            if (data.has("service") && !data.isNull("service")) {
                this.setService(data.getString("service"));
            }
            if (data.has("backgroundColor") && !data.isNull("backgroundColor")) {
                this.setBackgroundColor(data.getInt("backgroundColor"));
            }
            if (data.has("foregroundColor") && !data.isNull("foregroundColor")) {
                this.setForegroundColor(data.getInt("foregroundColor"));
            }
            if (data.has("counterparty") && !data.isNull("counterparty")) {
                this.setCounterparty(data.getString("counterparty"));
            }
            if (data.has("isAbandoned") && !data.isNull("isAbandoned")) {
                this.setAbandoned(data.getBoolean("isAbandoned"));
            }
            // Extras are appended to the existing list, so a second fromJson call on the same
            // object duplicates them.
            if (data.has("extras") && !data.isNull("extras")) {
                JSONArray extras = data.getJSONArray("extras");
                for (int i = 0; i < extras.length(); ++i) {
                    this.extras.add(new GlobalExtra(extras.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts from amount and adds each non-blank modifier, each computed against the original
     * amount rather than the running total: amount 200, discount '10%' and margin '15' give 200 -
     * 20 + 15 = 195. A blank amount sets total to null, and a non-numeric one throws
     * NumberFormatException.
     */
    public void calculateTotal() {
        new DecimalFormat("0.#");
        if (!AppUtils.isBlank(amount)) {
            BigDecimal totalAmount = new BigDecimal(amount);
            total = totalAmount;
            if (!AppUtils.isBlank(this.discount)) {
                // The stored discount carries no sign, so one is prefixed to match applyModifier's
                // format.
                total = total.add(this.applyModifier(totalAmount, String.format("-%s", this.discount)));
            }
            if (!AppUtils.isBlank(this.margin)) {
                total = total.add(this.applyModifier(totalAmount, String.format("+%s", this.margin)));
            }
            if (!AppUtils.isBlank(this.marginPercent)) {
                // marginPercent keeps its '%' from parse, so applyModifier takes the percentage
                // branch.
                total = total.add(this.applyModifier(totalAmount, String.format("+%s", this.marginPercent)));
            }
        } else {
            total = null;
        }
    }

    public String getAmount() {
        return amount;
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    public String getComment() {
        return comment;
    }

    public String getCounterparty() {
        return counterparty;
    }

    public float getDistance() {
        return distance;
    }

    public String getDestination() {
        return destination;
    }

    public Integer getForegroundColor() {
        return foregroundColor;
    }

    public Integer getOrderId() {
        return orderId;
    }

    public String getName() {
        return name;
    }

    public String getRegTime() {
        return regTime;
    }

    public String getService() {
        return service;
    }

    public String getSource() {
        return source;
    }

    /**
     * Null until calculateTotal runs with a non-blank amount.
     */
    public BigDecimal getTotal() {
        return total;
    }

    public boolean isAbandoned() {
        return abandoned;
    }
}
