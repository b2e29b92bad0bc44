/*
 * Wraps an OrderItemEntity as a fare rate that is read from a JSON object, from a pipe-separated
 * string or from a parcel, and written back to JSON. Most getters resolve a value by inheritance.
 * If this rate's own field is null, they ask a parent rate built around data.parent, and they fall
 * back to a default only when there is no parent. A non-null fare marks the rate as fixed: the
 * distance-based getters then return zero or empty lists, and the minimum fare equals the fare.
 * roundFare applies the resolved round step and round type to an amount.
 */
package su.zenlebex.client54_deliveio.model;

import android.content.Context;
import android.os.Parcelable;

import app.db.entity.OrderItemEntity;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.AppUtils;
import app.util2.LogUtils;
import app.util2.ParcelableCreatorFactory;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;

/**
 * Each Rate is only a view of its entity. getParent builds a new wrapper on every call, so two
 * wrappers of the same parent are distinct objects that share one entity.
 */
public class Rate extends ParcelableJsonObject {

    /**
     * Backing entity that holds every setting. It is public, so other code can change it directly,
     * and those changes are seen by every getter and by every child whose parent link points at
     * it.
     */
    public OrderItemEntity data;

    /**
     * Starts from a fresh entity so that the setters and parsers below always have a non-null
     * target.
     */
    public Rate() {
        data = new OrderItemEntity();
    }

    /**
     * Wraps the given entity without copying it, so writes through this Rate change that same
     * entity.
     */
    public Rate(OrderItemEntity data) {
        this.data = data;
    }

    /**
     * Builds an empty rate and hands the string to fillFromJsonString. fillFromJson uses this
     * constructor to rebuild the nested parentRate string, so a whole parent chain is rebuilt
     * recursively.
     */
    public Rate(String name) {
        this();
        fillFromJsonString(name);
    }

    /**
     * Parses colon-separated start=cost pairs. For example, "0=10:5=8" appends starts 0 and 5 and
     * costs 10 and 8. A pair that fails to split or to parse is logged and skipped.
     */
    private void parseModifiers(String mods) {
        String[] states = mods.split(":");
        String[] co;
        for (String s : states) {
            LogUtils.logDebug("skat", "parse modifier: " + s);

            try {
                co = s.split("=");
                // Both numbers are parsed before either one is added, so a bad cost never leaves a
                // start without its matching cost.
                BigDecimal start = new BigDecimal(co[0]);
                BigDecimal cost = new BigDecimal(co[1]);
                getStarts().add(start);
                getCosts().add(cost);
            } catch (Exception e) { LogUtils.logDebug("Rate", toString() + ": Error while modifications parsing: " + mods); e.printStackTrace(); }
        }

        // The count is taken from the size of the starts list, so skipped pairs are not counted.
        setModifierCount(getStarts().size());
    }


    /**
     * Null clears the link. Otherwise only the parent's entity is stored, and later reads wrap it
     * again through getParent.
     */
    public void setParent (Rate rate) {
        data.parent = rate != null ? rate.data : null;
    }

    public BigDecimal getFare () { return data.cost; }
    public void setFare (BigDecimal fare) {
        data.cost = fare;
    }

    public void setId (Integer id) {
        data.productId = id;
    }

    /** @return TRUE, if this rate is of fixed type */
    public boolean isFixed() {
        // A rate is fixed exactly when its own fare field is set; the parent's fare is not
        // consulted.
        return getFare() != null;
    }

    public boolean hasId() {
        return data.productId != null;
    }

    /**
     * Returns 0 when no id is set, so equals treats all rates without an id as equal.
     */
    public int getId() {
        if (data.productId != null) return data.productId; else return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Compares ids only, so two rates with different settings but the same id are equal.
        return o instanceof Rate && getId() == ((Rate) o).getId();
    }

    /**
     * Region, switchTo and isInRegion are read only from this rate's entity and never from the
     * parent. fillFromJson resets them to 0, 0 and true before it reads the JSON.
     */
    public int getRegion () {
        return data.sequence;
    }

    public int getSwitchTo() {
        return data.position;
    }

    public boolean isInRegion() {
        return data.visible;
    }

    public String getDisplayName() {
        return getDisplayName(App.getAppContext());
    }

    /**
     * Falls back to "#" followed by the id, for example "#12", when the display name is blank.
     * Note that the blank check uses the app context, while the returned name uses ctx.
     */
    public String describe(Context ctx) {
        String descr = String.format("#%s",getId());
        if (!AppUtils.isBlank(getDisplayName())) {
            descr = getDisplayName(ctx);
        }

        return descr;
    }

    @Override
    public String toString() {
        // Used in the log messages of the parsers below, so it needs App's context to be
        // available, because describe may read string resources.
        return describe(App.getAppContext());
    }

    /**
     * A fixed rate is labelled with the fixed string resource. When it has a parent, the parent's
     * name follows in parentheses, for example the fixed label followed by "(City)", and the
     * parent's name is resolved the same way recursively. A non-fixed rate returns its stored
     * name, which may be null.
     */
    public String getDisplayName(Context ctx) {

        if (isFixed()) {
            if (hasParent())
                return String.format("%s (%s)",ctx.getString(R.string.fixed),getParent().getDisplayName(ctx));
            else return ctx.getString(R.string.fixed);
        } else {
            return data.sku;
        }

    }

    public boolean hasParent() {
        return data.parent != null;
    }
    /**
     * Returns a new wrapper on each call, built around the shared parent entity, so changes made
     * through it affect the parent entity held by this rate.
     */
    public Rate getParent() {
        if (data.parent != null) return new Rate(data.parent); else return null;
    }

    /**
     * Pattern shared by the getters below. A fixed rate first short-circuits to its fixed value. A
     * null own field then defers to the parent, walking up until some ancestor has the field set.
     * Only a rate with no parent returns the default. For example, a child with no per-km fare
     * under a parent with 12 returns 12.
     */
    public BigDecimal getFarePerKm() {
        if (isFixed()) return BigDecimal.ZERO;
        if (data.markup == null) {
            if (hasParent()) return getParent().getFarePerKm();
            else return BigDecimal.ZERO;
        }
        return data.markup;
    }

    public BigDecimal getSecondFarePerKm() {
        if (isFixed()) return BigDecimal.ZERO;
        if (data.retail == null) {
            if (hasParent()) return getParent().getSecondFarePerKm();
            else return BigDecimal.ZERO;
        }
        return data.retail;
    }

    /**
     * For a fixed rate the minimum fare is the fare itself, so a fare of 300 gives a minimum of
     * 300.
     */
    public BigDecimal getMinFare() {
        if (isFixed()) return getFare();
        if (data.margin == null) {
            if (hasParent()) return getParent().getMinFare();
            else return BigDecimal.ZERO;
        }
        return data.margin;
    }

    /**
     * This getter and the others without an isFixed check still resolve through the parent chain
     * even for a fixed rate.
     */
    public int getWaypointMarkup() {
        if (data.category == null) {
            if (hasParent()) return getParent().getWaypointMarkup();
            else return 0;
        }
        return data.category;
    }

    public BigDecimal getWaypointMarkupAmount() {
        if (data.unitPrice == null) {
            if (hasParent()) return getParent().getWaypointMarkupAmount();
            else return BigDecimal.ZERO;
        }
        return data.unitPrice;
    }

    public BigDecimal getTimeUnitFare() {
        if (data.weight == null) {
            if (hasParent()) return getParent().getTimeUnitFare();
            else return BigDecimal.ZERO;
        }
        return data.weight;
    }

    public int getFreeTime() {
        if (data.packSize == null) {
            if (hasParent()) return getParent().getFreeTime();
            else return 0;
        }
        return data.packSize;
    }

    public int getSecondFareStart() {
        if (data.stockMin == null) {
            if (hasParent()) return getParent().getSecondFareStart();
            else return 0;
        }
        return data.stockMin;
    }

    public int getSkipFirstKm() {
        if (data.stockMax == null) {
            if (hasParent()) return getParent().getSkipFirstKm();
            else return 0;
        }
        return data.stockMax;
    }

    /**
     * Defaults to 1 rather than 0 when no rate in the chain sets it.
     */
    public int getTimeUnitSize() {
        if (data.reorder == null) {
            if (hasParent()) return getParent().getTimeUnitSize();
            else return 1;
        }
        return data.reorder;
    }

    public int getFreeStationaryTime() {
        if (data.leadDays == null) {
            if (hasParent()) return getParent().getFreeStationaryTime();
            else return 0;
        }
        return data.leadDays;
    }

    /**
     * Defaults to true when no rate in the chain sets it, unlike the other flags, which default to
     * false.
     */
    public boolean isAutoStationaryFare() {
        if (data.discontinued == null) {
            if (hasParent()) return getParent().isAutoStationaryFare();
            else return true;
        }
        return data.discontinued;
    }

    /**
     * True only when this rate's own load markup is non-null and non-zero. Unlike most settings,
     * it never consults the parent.
     */
    public boolean hasLoadMarkup() {
        return data.limitPrice != null && data.limitPrice.signum() != 0;
    }

    /**
     * Returns the raw field, which may be null; hasLoadMarkup tells whether it holds a non-zero
     * amount.
     */
    public BigDecimal getLoadMarkup() {
        return data.limitPrice;
    }

    public BigDecimal getStationaryFare() {
        if (data.volume == null) {
            if (hasParent()) return getParent().getStationaryFare();
            else return BigDecimal.ZERO;
        }
        return data.volume;
    }

    public BigDecimal getWaitingRate() {
        if (data.wholesale == null) {
            if (hasParent()) return getParent().getWaitingRate();
            else return BigDecimal.ZERO;
        }
        return data.wholesale;
    }

    public int getFreeWaitingTime() {
        if (data.warehouseId == null) {
            if (hasParent()) return getParent().getFreeWaitingTime();
            else return 0;
        }
        return data.warehouseId;
    }

    public int getMarkupRatio() {
        if (isFixed()) return 0;
        if (data.packCount == null) {
            if (hasParent()) return getParent().getMarkupRatio();
            else return 0;
        }
        return data.packCount;
    }

    public int getChangeoverSpeed() {
        if (data.supplierId == null) {
            if (hasParent()) return getParent().getChangeoverSpeed();
            else return 0;
        }
        return data.supplierId;
    }

    /**
     * Resolved from the active field. parseFromString sets it from the tenth field. fillFromJson
     * always sets it to true, so a rate loaded from JSON reports true and never defers to its
     * parent here.
     */
    public boolean isPrivate() {
        if (data.active == null) {
            if (hasParent()) return getParent().isPrivate();
            else return false;
        }
        return data.active;
    }

    public boolean isShowMinFare() {
        if (data.promoted == null) {
            if (hasParent()) return getParent().isShowMinFare();
            else return false;
        }
        return data.promoted;
    }

    public boolean isRoundFareRealtime() {
        if (data.featured == null) {
            if (hasParent()) return getParent().isRoundFareRealtime();
            else return false;
        }
        return data.featured;
    }

    /**
     * A zero result makes roundFare return the fare unchanged.
     */
    public BigDecimal getRoundTo() {
        if (data.rating == null) {
            if (hasParent()) return getParent().getRoundTo();
            else return BigDecimal.ZERO;
        }
        return data.rating;
    }

    public int getRoundType() {
        if (data.brandId == null) {
            if (hasParent()) return getParent().getRoundType();
            else return 0;
        }
        return data.brandId;
    }

    public BigDecimal getPickUp() {
        if (isFixed()) return BigDecimal.ZERO;
        if (data.msrp == null) {
            if (hasParent()) return getParent().getPickUp();
            else return BigDecimal.ZERO;
        }
        return data.msrp;
    }

    /**
     * Returns the stored list itself, not a copy, so parseModifiers appends straight into it. A
     * fixed rate, or a chain with no list anywhere, gets a fresh empty list on each call.
     */
    public ArrayList<BigDecimal> getStarts() {
        if (isFixed()) return new ArrayList<BigDecimal>();
        if (data.variants == null) {
            if (hasParent()) return getParent().getStarts();
            else return new ArrayList<BigDecimal>();
        }
        return data.variants;
    }

    /**
     * Parallel to getStarts: cost i belongs to start i, which is how parseModifiers, fillFromJson
     * and toJson keep them.
     */
    public ArrayList<BigDecimal> getCosts() {
        if (isFixed()) return new ArrayList<BigDecimal>();
        if (data.images == null) {
            if (hasParent()) return getParent().getCosts();
            else return new ArrayList<BigDecimal>();
        }
        return data.images;
    }

    public void setModifierCount(int count) {
        data.count = count;
    }

    /**
     * Whether to defer to the parent is decided by the variants list, while the value returned
     * comes from the count field.
     */
    public int getModifierCount() {
        if(isFixed()) return 0;
        if (data.variants == null) {
            if (hasParent()) return getParent().getModifierCount();
            else return 0;
        }
        return data.count;
    }

    /**
     * Copies the entity fields listed below into a new entity. BigDecimal values are shared, since
     * they are immutable.
     */
    public Rate copy() {
        Rate that = new Rate();

        that.data.productId = data.productId;
        that.data.active = data.active;
        that.data.sku = data.sku;
        that.data.cost = data.cost;

        that.data.margin = data.margin;
        that.data.markup = data.markup;
        that.data.retail = data.retail;

        that.data.stockMin = data.stockMin;
        that.data.stockMax = data.stockMax;
        that.data.reorder = data.reorder;
        that.data.weight  = data.weight;
        that.data.packSize = data.packSize;
        that.data.packCount = data.packCount;
        that.data.volume = data.volume;
        that.data.leadDays = data.leadDays;

        that.data.discontinued = data.discontinued;
        that.data.warehouseId = data.warehouseId;
        that.data.wholesale = data.wholesale;
        that.data.supplierId = data.supplierId;
        that.data.category = data.category;

        that.data.rating = data.rating;
        that.data.brandId = data.brandId;
        that.data.msrp = data.msrp;

        that.data.featured = data.featured;
        that.data.promoted = data.promoted;

        // New lists, so appending modifiers to the copy leaves this rate's lists untouched.
        that.data.variants = new ArrayList<>();
        that.data.variants.addAll(data.variants);
        that.data.images = new ArrayList<>();
        that.data.images.addAll(data.images);
        that.data.count = data.count;

        that.data.sequence = data.sequence;
        that.data.position = data.position;
        that.data.visible = data.visible;

        that.data.unitPrice = data.unitPrice;
        that.data.minPrice = data.minPrice;
        that.data.taxable = data.taxable;
        that.data.limitPrice = data.limitPrice;

        // The parent chain is copied recursively through copy(), so each ancestor of the copy gets
        // its own entity and changes to it do not reach this rate's parents.
        if (data.parent != null) {
            Rate parent= new Rate(data.parent);
            that.data.parent = parent.copy().data;
        }

        return that;
    }

    /**
     * Splits the fare into a whole number of steps plus a remainder, then may add one more step
     * depending on the round type; any other type keeps the lower multiple. Example with step 10
     * and fare 47: quotient 4, remainder 7, base 40. Type 0 gives 50 because 14 >= 10, type 1
     * gives 50, and type 2 gives 40. A fare of 44 with type 0 gives 40 because 8 < 10.
     */
    public BigDecimal roundFare(BigDecimal fare) {
        BigDecimal roundTo = getRoundTo();
        // A zero step returns early, which also keeps divideAndRemainder from throwing an
        // ArithmeticException on division by zero.
        if (roundTo.compareTo(BigDecimal.ZERO) == 0) return fare;
        // For a negative fare the remainder is negative, so neither branch adds a step and the
        // result is cut toward zero; for example, -47 gives -40.
        BigDecimal[] divs = fare.divideAndRemainder(roundTo);
        BigDecimal result = divs[0].multiply(roundTo);

        switch (getRoundType()) {
            case 0: //Round to the nearest amount
                if (divs[1].multiply(BigDecimal.valueOf(2)).compareTo(roundTo) >= 0) { //Round up, if remainder*2 >= roundTo
                    result = result.add(roundTo);
                }
                break;
            case 1: //Always round up
                if (divs[1].signum() > 0) { //Round up, if remainder > 0 (result != amount)
                    result = result.add(roundTo);
                }
                break;
            default: break;
        }

        return result;
    }

    /**
     * Reads one pipe-separated record. The first 14 fields are read unconditionally, so a shorter
     * record throws ArrayIndexOutOfBoundsException, and a malformed number throws
     * NumberFormatException; neither is caught here. The later fields come in groups, and each
     * group is read when the record has more fields than the group's first index.
     */
    public void parseFromString(String objectFormat) {

	    // The pipe is escaped because split takes a regex. String.split drops trailing empty
	    // fields, which shortens the length used by the checks below.
	    String[] results = objectFormat.split("\\|");

        // Fields 0 to 13, in order, feed the id, the name, the per-km fare, the markup ratio, the
        // stationary fare, the pick-up, the minimum fare, the changeover speed, the waypoint
        // markup, the private flag, the auto stationary flag, the realtime rounding flag, the
        // show-minimum flag and the round step, named after the getters that read them.
        data.productId = Integer.parseInt(results[0],10);
        data.sku = results[1];

        data.markup = new BigDecimal(results[2]);
        data.packCount = Integer.parseInt(results[3],10);

        data.volume = new BigDecimal(results[4]);

        data.msrp = new BigDecimal(results[5]);
        data.margin = new BigDecimal(results[6]);

        data.supplierId = Integer.parseInt(results[7],10);
        data.category = Integer.parseInt(results[8],10);

        // A flag is true only for the exact text "1"; any other value, including "true", gives
        // false.
        data.active = results[9].equals("1");
        LogUtils.logDebug("Rate", toString() + ": private " + data.active);
        data.discontinued = results[10].equals("1");
        data.featured = results[11].equals("1");
        data.promoted = results[12].equals("1");

        data.rating = new BigDecimal(results[13]);

        // Optional groups: 14-15 skip first km and free stationary time; 16-17 free waiting time
        // and waiting rate; 18-19 second per-km fare and its start; 20-22 region, switchTo and
        // isInRegion; 23-26 time unit fare, free time, time unit size and round type; 27 the
        // modifiers; 28 the waypoint markup amount.
        if (results.length > 14) {
            data.stockMax = Integer.parseInt(results[14], 10);
            data.leadDays = Integer.parseInt(results[15], 10);
        }

        if (results.length > 16) {
            data.warehouseId = Integer.parseInt(results[16], 10);
            data.wholesale = new BigDecimal(results[17]);
        }

        if (results.length > 18) {
            data.retail = new BigDecimal(results[18]);
            data.stockMin = Integer.parseInt(results[19], 10);
        }

        if (results.length > 20) {
            data.sequence = Integer.parseInt(results[20], 10);
            data.position = Integer.parseInt(results[21], 10);
            data.visible = results[22].equals("1");
        }

        if (results.length > 23) {
            data.weight = new BigDecimal(results[23]);
            data.packSize = Integer.parseInt(results[24], 10);

            data.reorder = Integer.parseInt(results[25], 10);
            data.brandId = Integer.parseInt(results[26],10);
        }
        // Field 27 uses the start=cost:start=cost form handled by parseModifiers.
        if (results.length > 27)
            parseModifiers(results[27]);
        if (results.length > 28)
            data.unitPrice = new BigDecimal(results[28]);

        LogUtils.logDebug("Rate", toString() + ": loaded");
    }

    /**
     * First sets active, region, switchTo and visible to fixed defaults, then overwrites only the
     * fields whose key is present, so absent keys keep their earlier values. A JSONException stops
     * reading at that key and keeps the fields already set. A malformed decimal throws
     * NumberFormatException, which is not caught here.
     */
    @Override
    public void fillFromJson(JSONObject datum) {
        try {
            if (datum.has("id")) data.productId = datum.getInt("id");
            data.active = true;
            data.sequence = 0;
            data.position = 0;
            data.visible = true;

            // The parent arrives as a nested JSON string, matching how toJson writes it.
            if (datum.has("parentRate")) setParent (new Rate(datum.getString("parentRate")));
            if (datum.has("region")) data.sequence = datum.optInt("region", 0);
            if (datum.has("switchTo")) data.position = datum.optInt("switchTo", 0);
            if (datum.has("isInRegion")) data.visible = datum.optBoolean("isInRegion");

            if (datum.has("name")) data.sku = datum.getString("name");
            // Decimals are read as text and parsed into BigDecimal, which keeps their exact value;
            // Android's getString turns a numeric value into its text.
            if (datum.has("fare")) data.cost = new BigDecimal(datum.getString("fare"));
            if (datum.has("farePerKm")) data.markup = new BigDecimal(datum.getString("farePerKm"));
            if (datum.has("markupRatio")) data.packCount = datum.getInt("markupRatio");
            if (datum.has("stationaryFare")) data.volume = new BigDecimal(datum.getString("stationaryFare"));

            if (datum.has("pickUp")) data.msrp = new BigDecimal(datum.getString("pickUp"));
            if (datum.has("minFare")) data.margin = new BigDecimal(datum.getString("minFare"));

            if (datum.has("changeoverSpeed")) data.supplierId = datum.getInt("changeoverSpeed");
            if (datum.has("trafficLightPause")) data.category = datum.getInt("trafficLightPause");
            if (datum.has("enableAutoStationaryFare")) data.discontinued = datum.getBoolean("enableAutoStationaryFare");

            if (datum.has("roundFareRealtime")) data.featured = datum.getBoolean("roundFareRealtime");
            if (datum.has("showMinFare")) data.promoted = datum.getBoolean("showMinFare");
            if (datum.has("roundTo")) data.rating = new BigDecimal(datum.getString("roundTo"));

            if (datum.has("skipFirstKm")) data.stockMax = datum.getInt("skipFirstKm");
            if (datum.has("freeStationaryTime")) data.leadDays = datum.getInt("freeStationaryTime");

            if (datum.has("freeWaitingTime")) data.warehouseId = datum.getInt("freeWaitingTime");
            if (datum.has("waitingRate")) data.wholesale = new BigDecimal(datum.getString("waitingRate"));

            if (datum.has("secondFarePerKm")) data.retail = new BigDecimal(datum.getString("secondFarePerKm"));
            if (datum.has("secondFareStart")) data.stockMin = datum.getInt("secondFareStart");

            if (datum.has("timeUnitFare")) data.weight = new BigDecimal(datum.getString("timeUnitFare"));
            if (datum.has("freeTime")) data.packSize = datum.getInt("freeTime");

            if (datum.has("timeUnitSize")) data.reorder = datum.getInt("timeUnitSize");
            if (datum.has("roundType")) data.brandId = datum.getInt("roundType");

            if (datum.has("waypointMarkup")) data.unitPrice= new BigDecimal(datum.getString("waypointMarkup"));
            if (datum.has("markup")) data.minPrice= new BigDecimal(datum.getString("markup"));
            if (datum.has("isMarkupInPercent")) data.taxable= datum.getBoolean("isMarkupInPercent");
            if (datum.has("loadMarkup")) data.limitPrice= new BigDecimal(datum.getString("loadMarkup"));

            // Each modifier object supplies one start and one cost, appended to the existing
            // lists. count is then set to the array length.
            if (datum.has("modifiers")) {
                JSONArray starts = datum.getJSONArray("modifiers");
                for (int j = 0; j < starts.length(); j++) {
                    JSONObject mod = starts.getJSONObject(j);
                    BigDecimal start = new BigDecimal(mod.getString("start"));
                    BigDecimal cost = new BigDecimal(mod.getString("cost"));
                    data.variants.add(start);
                    data.images.add(cost);
                }
                data.count = starts.length();
            }

        }  catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes this entity's own fields, not the values resolved through the parent. Android's
     * put(name, null) removes the key, so null fields are left out of the output. The parent is
     * nested as a string, which fillFromJson reads back through the String constructor.
     */
    @Override
    public JSONObject toJson() {
        JSONObject rating = new JSONObject();
        try {
            rating.put("id", data.productId);
            if (hasParent()) rating.put("parentRate", getParent().toJson().toString());
            rating.put("fare", data.cost);
            rating.put("name", data.sku);
            rating.put("minFare", data.margin);
            rating.put("farePerKm", data.markup);
            rating.put("secondFarePerKm", data.retail);
            rating.put("secondFareStart", data.stockMin);
            rating.put("skipFirstKm", data.stockMax);
            rating.put("timeUnitSize", data.reorder);
            rating.put("timeUnitFare", data.weight);
            rating.put("freeTime", data.packSize);
            rating.put("markupRatio", data.packCount);
            rating.put("stationaryFare", data.volume);
            rating.put("freeStationaryTime", data.leadDays);
            rating.put("enableAutoStationaryFare", data.discontinued);
            rating.put("freeWaitingTime", data.warehouseId);
            rating.put("waitingRate", data.wholesale);
            rating.put("changeoverSpeed", data.supplierId);
            rating.put("trafficLightPause", data.category);
            rating.put("roundTo", data.rating);
            rating.put("roundType", data.brandId);
            rating.put("pickUp", data.msrp);
            rating.put("roundFareRealtime", data.featured);
            rating.put("showMinFare", data.promoted);
            rating.put("waypointMarkup", data.unitPrice);
            rating.put("markup", data.minPrice);
            rating.put("isMarkupInPercent", data.taxable);
            rating.put("loadMarkup", data.limitPrice);

            // The region fields are written only when switchTo is non-zero; otherwise fillFromJson
            // restores its defaults of 0, 0 and true on reading.
            if (data.position != 0) {
                rating.put("switchTo", data.position);
                rating.put("region", data.sequence);
                rating.put("isInRegion", data.visible);
            }

            // Writes count pairs taken by index from the two lists, so both lists must hold at
            // least count entries.
            if (data.count > 0) {
                JSONArray modds = new JSONArray();
                for (int j = 0; j < data.count; j++) {
                    JSONObject mod = new JSONObject();
                    mod.put("start", data.variants.get(j));
                    mod.put("cost", data.images.get(j));
                    modds.put(mod);
                }
                rating.put("modifiers", modds);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rating;
    }

    /**
     * Parcelable creator built by the factory for this class; Android looks up this static field
     * by name when it unparcels a Rate.
     */
    public static final Parcelable.Creator<Rate> CREATOR = new ParcelableCreatorFactory().createCreator(Rate.class);

}
