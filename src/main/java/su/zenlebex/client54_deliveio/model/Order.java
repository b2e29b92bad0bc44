/*
 * Wraps one order entity held in data and maps it to and from a JSON object made of an id, a local
 * id and an "attributes" object, where fromJson reads every field it finds and toJson writes them
 * back. Every getter and setter reads or writes that one entity, and the getters for places,
 * client, rate, service, extras and modifiers build new wrapper objects on each call. The price
 * methods add up fixed and percent markups and discounts from the modifier lists, operator markup,
 * rate load markup, place markups and extras. applyMarkup and applyDiscount use those sums to turn
 * a base price into a final one, and the description methods turn the same values into text for
 * the order list.
 */
package su.zenlebex.client54_deliveio.model;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;


import app.modifier.PriceModifierFactory;

import app.db.entity.UserEntity;
import app.db.entity.OrderEntity;
import app.db.entity.SettingsEntity;
import app.db.entity.PlaceData;
import app.db.entity.BalanceEntity;
import app.db.entity.OrderItemEntity;


import app.order.CodePredicates;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.AppUtils;
import app.util2.LogUtils;
import app.util2.ParcelableCreatorFactory;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;

/**
 * The model keeps all of its state in the inherited data field, so code that changes an order must
 * go through these accessors or the entity itself.
 */
public class Order extends Model<OrderEntity> {

    /**
     * Parcelable creator made by the shared factory for this class, so orders can be passed in
     * Android bundles and intents.
     */
    public static final Parcelable.Creator<Order> CREATOR = new ParcelableCreatorFactory().createCreator(Order.class);

    public Order() {
        super();
        // A fresh entity is needed because the getters and setters below dereference data without
        // checking it for null.
        data = new OrderEntity();
    }

    public Order(String json) {
        super();
        data = new OrderEntity();
        // Parses the given text into the entity created just before; the entity has to exist first
        // because parsing writes into it field by field.
        fromJsonString(json);
    }

    public Order(JSONObject jsonObj) {
        super();
        data = new OrderEntity();
        // Same as the string constructor but starts from an already parsed object; parse errors
        // are caught inside fromJson, so the order may be only partly filled.
        fromJson(jsonObj);
    }

    public Order( OrderEntity orderData ) {
        super();
        // Keeps a reference to the given entity, so later setters on this order change that same
        // entity object.
        this.data = orderData;
    }

    @Override
    public String toString() {
        // Uses the application context so the description can be built where no context is at
        // hand, such as in list adapters that call toString.
        return getDescription( App.getAppContext() );
    }

    /**
     * Formatted address description suitable for orders list
     */
    public String getDescription( Context context ) {
        // Builds up to two lines: reservation text first when the order is reserved, then the
        // pickup address, with a newline only between them.
        StringBuilder result = new StringBuilder();

        if (isReserved()) {
            result.append(context.getString(R.string.reserv_on));
            result.append(" ");
            result.append(getReservationText());
        }

        if (hasFrom()) {
            if (result.length() > 0) {
                result.append("\n");
            }

            result.append(getFrom().formatAddress(context));
        }

        // With neither line present it falls back to the numeric id, and if that is null too it
        // returns the literal text "null" instead of an empty string.
        if (result.length() > 0) {
            return result.toString();
        } else if( getId() != null ) {
            return getId().toString();
        } else {
            return "null";
        }
    }

    public Integer getId() {
        return data.orderId;
    }

    public void setId(Integer id) {
        data.orderId = id;
    }


    public Integer getLocalId() {
        // The local id is kept in the entity's customerId field, apart from the server id in
        // orderId.
        return data.customerId;
    }

    public void setLocalId(Integer customerId) {
        data.customerId = customerId;
    }

    public void setService(Service service) {
        // Stores the service's own entity, so getService later wraps that entity again rather than
        // keeping the given object.
        data.status = service.serviceData;
    }

    public Service getService() {
        return new Service(data.status);
    }

    public Integer getQueueId() {
        return data.serviceId;
    }

    public void setQueueId(Integer queueId) {
        data.serviceId = queueId;
    }

    public Integer getRegionId() {
        return data.routeId;
    }

    public void setRegionId(Integer regionId) {
        data.routeId = regionId;
    }

    public Integer getStatus() {
        // The status code is stored in the entity's quantity field; getStatusText maps this value
        // to a label.
        return data.quantity;
    }

    public void setStatus(Integer status) {
        data.quantity = status;
    }

    public boolean hasService() {
        return data.status != null;
    }

    public String getStatusText(Context context) {
        // Returns an empty string when the context or the status is null, or when the code has no
        // case below.
        String statusText = "";
        if (context != null && getStatus() != null) {
            int statusCode = getStatus();
            // Codes 2, 10 and 60 all give the confirmed label, 3, 7 and 11 the waiting-for-client
            // label, and 50 to 55 the reserved label, so several codes share one text.
            switch (statusCode) {
                case 2:
                    statusText = context.getString(R.string.order_status_confirmed);
                    break;
                case 3:
                    statusText = context.getString(R.string.order_status_waiting_client);
                    break;
                case 4:
                    statusText = context.getString(R.string.order_status_in_process);
                    break;
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                    statusText = context.getString(R.string.order_status_reserved);
                    break;
                case 60:
                    statusText = context.getString(R.string.order_status_confirmed);
                    break;
                case 7:
                case 11:
                    statusText = context.getString(R.string.order_status_waiting_client);
                    break;
                case 10:
                    statusText = context.getString(R.string.order_status_confirmed);
                    break;
                case 87:
                    statusText = context.getString(R.string.order_status_waiting_payment);
                    break;
                case 89:
                    statusText = context.getString(R.string.order_status_waiting_close);
                    break;

                case 100:
                    statusText = context.getString(R.string.order_status_completed);
                    break;

                default:
                    break;
            }

            // This check runs after the switch and wins over it: whenever the predicate holds, the
            // label becomes the canceled text whatever the switch chose.
            if (CodePredicates.isHighNonHundred(getStatus())) {
                statusText = context.getString(R.string.order_status_canceled);
            }
        }
        return statusText;
    }


    public boolean hasRate() {
        return data.payment != null;
    }

    public Rate getRate() {
        // The rate lives in the entity's payment field; null there means the order has no rate.
        if (!hasRate()) {
            return null;
        }

        return new Rate(data.payment);
    }

    public void setTotalFare(BigDecimal fare) {
        data.fee = fare;
    }

    public void setRate(Rate rate) {
        // A null rate clears the payment field rather than throwing.
        data.payment = (rate != null) ? rate.data : null;
    }

    public void setRateId(final Integer id) {
        // Replaces any earlier rate data with a new entity that carries only the product id, so
        // fare and other rate fields start empty.
        data.payment = new OrderItemEntity();
        data.payment.productId = id;
    }

    public boolean hasClient() {
        return data.contact != null;
    }

    public Client getClient() {
        if (!hasClient()) {
            return null;
        }

        return new Client(data.contact);
    }

    public void setClient(Client client) {
        // The client's data is cast to a user entity, so a Client whose data is some other type
        // fails here with a ClassCastException.
        data.contact = (UserEntity) client.data;
    }

    /**
     * Client name, phone link and payment notes as HTML
     */
    public String getClientHtml(Context context) {
        // Null, not an empty string, signals that the order has no client; an order with a client
        // but none of the details below gives an empty string.
        if (!hasClient()) {
            return null;
        }

        List<String> lines = new ArrayList<>();
        if (!AppUtils.isBlank(getClient().getName())) {
            lines.add(getClient().getName());
        }
        if (!AppUtils.isBlank(getClient().getPhone())) {
            // The phone goes in twice, once as a tel link target and once as visible text, so the
            // view can dial it on tap.
            lines.add(String.format("<a href=\"tel://%s\">%s</a>", getClient().getPhone(), getClient().getPhone()));
        }
        if (getClient().isCounterparty()) {
            lines.add(context.getString(R.string.counterparty));
        }
        if (isNoncashPayment()) {
            lines.add(context.getString(R.string.noncash));
        }
        // Lines are joined with HTML breaks because the result is rendered as HTML.
        return TextUtils.join("<br/>", lines);
    }

    /**
     * Client payment notes as plain text
     */
    public String getClientText(Context context) {
        // Plain-text variant of the payment notes only; it leaves out name and phone and joins
        // lines with newlines.
        if (!hasClient()) {
            return null;
        }

        List<String> lines = new ArrayList<>();
        if (getClient().isCounterparty()) {
            lines.add(context.getString(R.string.counterparty));
        }
        if (isNoncashPayment()) {
            lines.add(context.getString(R.string.noncash));
        }
        return TextUtils.join("\n", lines);
    }

    public boolean hasPriority() {
        return data.priorityLevel != null;
    }

    public PriorityLevel getPriority() {
        if (!hasPriority()) {
            // Null when the entity has no priority level, so callers must check hasPriority or
            // handle null.
            return null;
        }

        return new PriorityLevel(data.priorityLevel);
    }

    public void setPriority(PriorityLevel level) {
        data.priorityLevel = level.data;
    }

    public BigDecimal getOperatorMarkup() {
        return data.tax;
    }

    public void setOperatorMarkup(BigDecimal markup) {
        data.tax = markup;
    }

    public boolean isOperatorMarkupInPercent() {
        // Operator markup is a percentage when this flag is true and a fixed amount when false;
        // the percent and fixed sums below use it to choose which total the markup joins.
        return data.rounded;
    }

    public void setOperatorMarkupInPercent(boolean isPercent) {
        data.rounded = isPercent;
    }

    public boolean hasOperatorMarkup() {
        // Reads signum on the tax field directly, so this needs the operator markup to be set;
        // zero counts as no markup.
        return (data.tax.signum() != 0);
    }

    public boolean isNoncashPayment() {
        // A missing value counts as cash payment.
        return (data.fragile != null) ? data.fragile : false;
    }

    public void setNoncashPayment(boolean isNoncash) {
        data.fragile = isNoncash;
    }

    public BigDecimal getTotalFare() {
        return data.fee;
    }

    public Place getFrom() {
        if (!hasFrom()) {
            return null;
        }
        return new Place(data.pickupPoint);
    }

    public void setFrom(Place from) {
        data.pickupPoint = (from != null) ? from.data : null;
    }

    public boolean hasFrom() {
        return data.pickupPoint != null;
    }

    public String getNote() {
        // Blank or null notes come back as an empty string, so callers can append the result
        // without null checks.
        return AppUtils.isBlank(data.comment) ? "" : data.comment;
    }

    public void setNote(String note) {
        data.comment = note;
    }

    @Override
    public void fromJson(JSONObject json) {
        try {
            // A non-null "orderId" wins over "id"; toJson writes only "id", so both spellings are
            // accepted here.
            if (json.has("orderId") && !json.isNull("orderId")) {
                setId(json.getInt("orderId"));
            }
            else if (json.has("id")) {
                setId(json.getInt("id"));
            }

            if (json.has("localId") && !json.isNull("localId")) {
                setLocalId(json.getInt("localId"));
            }

            // Any JSONException, here or later, jumps to the outer catch and skips every field
            // after it, so a missing "attributes" object leaves only the ids set.
            final JSONObject attributes = json.getJSONObject("attributes");
            // Each flag is copied only when present and non-null, so a partial update keeps the
            // order's earlier values for missing keys.
            if (attributes.has("isActive") && !attributes.isNull("isActive"))
                setActive(attributes.getBoolean("isActive"));
            if (attributes.has("isAssigned") && !attributes.isNull("isAssigned"))
                setAssigned(attributes.getBoolean("isAssigned"));
            if (attributes.has("isDirect") && !attributes.isNull("isDirect"))
                setDirect(attributes.getBoolean("isDirect"));
            if (attributes.has("isSynchronized") && !attributes.isNull("isSynchronized"))
                setSynchronized(attributes.getBoolean("isSynchronized"));
            if (attributes.has("has_chat") && !attributes.isNull("has_chat"))
                setChatEnabled(attributes.getBoolean("has_chat"));

            if (attributes.has("queue_id") && !attributes.isNull("queue_id"))
                setQueueId(attributes.getInt("queue_id"));
            if (attributes.has("region_id") && !attributes.isNull("region_id"))
                setRegionId(attributes.getInt("region_id"));

            if (attributes.has("disableTariffChange") && !attributes.isNull("disableTariffChange"))
                setTariffChangeDisabled(attributes.getBoolean("disableTariffChange"));
            if (attributes.has("disableExtrasChange") && !attributes.isNull("disableExtrasChange"))
                setExtrasChangeDisabled(attributes.getBoolean("disableExtrasChange"));


            if (attributes.has("queue_id") && !attributes.isNull("queue_id")) {
                setQueueId(attributes.getInt("queue_id"));
            }

            if (attributes.has("client_priority") && !attributes.isNull("client_priority")) {
                setClientPriority(attributes.getDouble("client_priority"));
            }

            if (attributes.has("note") && !attributes.isNull("note")) {
                setNote(attributes.getString("note"));
            }

            if (attributes.has("status") && !attributes.isNull("status")) {
                setStatus(attributes.getInt("status"));
            }


            // A plain "fare" value becomes a new Rate holding only that fare; a "rate" or "tariff"
            // object further down can then fill the same rate in.
            if (attributes.has("fare") && !attributes.isNull("fare")) {
                Rate rate = new Rate();
                rate.setFare(new BigDecimal(attributes.getString("fare")));
                setRate(rate);
            }
            if (attributes.has("totalFare") && !attributes.isNull("totalFare")) {
                setTotalFare(new BigDecimal(attributes.getString("totalFare")));
            }

            if (attributes.has("noncashPayment") && !attributes.isNull("noncashPayment")) {
                setNoncashPayment(attributes.getBoolean("noncashPayment"));
            }

            // A place may come as an object or as plain text: when getJSONObject fails the raw
            // string becomes the street, and an absent or null key clears the pickup place.
            if (attributes.has("from") && !attributes.isNull("from")) {
                Place from = new Place();
                try {
                    from.fromJson(attributes.getJSONObject("from"));
                }
                catch (JSONException e) {
                    from.setStreet(attributes.getString("from"));
                }
                setFrom(from);
            } else {
                setFrom(null);
            }

            // Same handling for the destination, which is also cleared when the key is absent.
            if (attributes.has("to") && !attributes.isNull("to")) {
                Place to = new Place();
                try {
                    to.fromJson(attributes.getJSONObject("to"));
                }
                catch (JSONException e) {
                    to.setStreet(attributes.getString("to"));
                }
                setTo(to);
            } else {
                setTo(null);
            }

            // Unlike the places, client, priority and service are only set when present and are
            // never cleared by a missing key.
            if (attributes.has("client") && !attributes.isNull("client")) {
                Client client = new Client();
                client.fromJson(attributes.getJSONObject("client"));
                setClient(client);
            }

            if (attributes.has("priority") && !attributes.isNull("priority")) {
                final PriorityLevel prioryLevel = new PriorityLevel();
                prioryLevel.fromJson(attributes.getJSONObject("priority"));
                // A blank priority level is not stored, yet its value is still copied into the
                // client priority on the next line.
                if( ! prioryLevel.isBlank() )
                    setPriority(prioryLevel);
                setClientPriority(prioryLevel.getValue());
            }

            if (attributes.has("service") && !attributes.isNull("service"))
                setService(new Service(attributes.getJSONObject("service")));

            if (attributes.has("operatorMarkup") && !attributes.isNull("operatorMarkup"))
                setOperatorMarkup(new BigDecimal(attributes.getString("operatorMarkup")));
            if (attributes.has("isOperatorMarkupInPercent"))
                setOperatorMarkupInPercent(attributes.getBoolean("isOperatorMarkupInPercent"));

            JSONObject tariffJson = null;
            // "rate" is preferred over "tariff"; toJson writes the rate under "tariff", so both
            // keys arrive at the same parsing code.
            if (attributes.has("rate") && !attributes.isNull("rate")) {
                tariffJson = attributes.getJSONObject("rate");
            } else if (attributes.has("tariff") && !attributes.isNull("tariff")) {
                tariffJson = attributes.getJSONObject("tariff");
            }
            if (tariffJson != null) {
                // Makes sure a rate exists before it is filled, reusing one created from "fare"
                // above if there is one.
                if (getRate() == null)
                    setRate(new Rate());

                if (tariffJson.has("id")) {
                    final String tariffCode = tariffJson.getString("id");
                    // A tariff id with '_', '+' or '-' is read as a rate code that carries markup
                    // and discount; applyRateCode stores a total fare only if the order is already
                    // marked reserved, and the time block that marks reservations is read later in
                    // this method.
                    if (tariffCode.contains("_") || tariffCode.contains("+") || tariffCode.contains("-")) {
                        applyRateCode(tariffCode);
                    }
                }
                getRate().fromJson(tariffJson);

                if (tariffJson.has("markup") && !tariffJson.isNull("markup"))
                    setMarkup(new BigDecimal(tariffJson.getString("markup")));
                if (tariffJson.has("isMarkupInPercent"))
                    setMarkupInPercent(tariffJson.getBoolean("isMarkupInPercent"));
                // When "discount" is present, "isDiscountInPercent" must be too, or getBoolean
                // throws and the rest of parsing stops; a percent value goes in the third
                // constructor argument and a fixed amount in the second, the same layout
                // applyRateCode uses.
                if (tariffJson.has("discount")) {
                    if (tariffJson.getBoolean("isDiscountInPercent")) {
                        setDiscounts(PriceModifierFactory.of(new PriceModifier("discount", BigDecimal.ZERO, new BigDecimal(tariffJson.getString("discount")))));
                    }
                    else {
                        setDiscounts(PriceModifierFactory.of(new PriceModifier("discount", new BigDecimal(tariffJson.getString("discount")), BigDecimal.ZERO)));
                    }
                }

                // setDiscounts replaces the whole list, so when a tariff has both "discount" and
                // "bonus" only the bonus modifier remains.
                if (tariffJson.has("bonus")) {
                    if (tariffJson.getBoolean("isBonusInPercent")) {
                        setDiscounts(PriceModifierFactory.of(new PriceModifier("bonus", BigDecimal.ZERO, new BigDecimal(tariffJson.getString("bonus")))));
                    }
                    else {
                        setDiscounts(PriceModifierFactory.of(new PriceModifier("bonus", new BigDecimal(tariffJson.getString("bonus")), BigDecimal.ZERO)));
                    }
                }


                // Operator markup inside the tariff overrides any value read from the top-level
                // attributes above.
                if (tariffJson.has("operatorMarkup") && !tariffJson.isNull("operatorMarkup"))
                    setOperatorMarkup(new BigDecimal(tariffJson.getString("operatorMarkup")));
                if (tariffJson.has("isOperatorMarkupInPercent"))
                    setOperatorMarkupInPercent(tariffJson.getBoolean("isOperatorMarkupInPercent"));

            }


            // A top-level discount replaces any discounts set from the tariff; it is first read as
            // an object of named modifiers, and when it is a plain number the fallback builds one
            // modifier using "isDiscountInPercent".
            if( attributes.has("discount") && ! attributes.isNull("discount") ) {
                try {
                    setDiscounts(PriceModifier.parseModifiers(attributes.getJSONObject("discount")));
                } catch (JSONException e) {
                    if (attributes.getBoolean("isDiscountInPercent")) {
                        setDiscounts(PriceModifierFactory.of(new PriceModifier("discount", BigDecimal.ZERO, new BigDecimal(attributes.getString("discount")))));
                    }
                    else {
                        setDiscounts(PriceModifierFactory.of(new PriceModifier("discount", new BigDecimal(attributes.getString("discount")), BigDecimal.ZERO)));
                    }

                }

            }

            // Each time is read only when its key exists; setting either reservation key also
            // marks the order reserved.
            if( attributes.has("time") && ! attributes.isNull("time") ) {
                final JSONObject time = attributes.getJSONObject("time");
                if( time.has("confirmed") )
                    setConfirmed(time.getString("confirmed"));
                if( time.has("bindMinutes") )
                    setBindMinutes(time.getInt("bindMinutes"));
                if( time.has("registered") )
                    setRegistered(time.getString("registered"));
                if( time.has("arrived") )
                    setArrived(time.getString("arrived"));
                if( time.has("deliveryReported") )
                    setDeliveryReported(time.getString("deliveryReported"));
                if( time.has("delivered") )
                    setDelivered(time.getString("delivered"));
                if( time.has("reservation") ) {
                    setReservationTime(time.getString("reservation"));
                    setReserved(true);
                }

                // "reservationLocal" comes after "reservation", so when both are present the local
                // value is the one kept.
                if( time.has("reservationLocal") ) {
                    setReservationTime(time.getString("reservationLocal"));
                    setReserved(true);
                }

            }

            // The extras list is emptied first, so parsing the same order twice does not pile up
            // duplicate extras.
            setExtras(null);
            if( attributes.has("extras") && ! attributes.isNull("extras") ) {
                JSONArray extraArray = attributes.getJSONArray("extras");
                for (int i=0; i < extraArray.length(); i++) {
                    addExtra(new OrderExtra( extraArray.getJSONObject(i) ));
                }
            }

            if( attributes.has("waypoints") && ! attributes.isNull("waypoints") ) {
                // The array is turned back into text and parsed again by setWaypointsFromJson,
                // which replaces the waypoint list only when the key is present.
                setWaypointsFromJson(attributes.getJSONArray("waypoints").toString());
            }

            if( attributes.has("markup") && ! attributes.isNull("markup") ) {
                // Markup modifiers come as an object keyed by name, the same shape toJson writes
                // under "markup".
                setMarkups(PriceModifier.parseModifiers(attributes.getJSONObject("markup")));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // The id is written under "id", which fromJson reads when "orderId" is missing;
            // org.json drops a key whose value is null, so a null id leaves it out.
            json.put("id", getId());
            json.put("localId", getLocalId());

            JSONObject attrs = new JSONObject();

            // Boolean flags are written only when the entity field is non-null, so an unset flag
            // stays absent rather than being sent as false.
            if( data.returned != null)
                attrs.put("disableTariffChange", isTariffChangeDisabled());
            if( data.archived != null)
                attrs.put("disableExtrasChange", isExtrasChangeDisabled());

            attrs.put("queue_id", getQueueId());
            attrs.put("region_id", getRegionId());
            if( data.express != null)
                attrs.put("has_chat", hasChat());
            if( data.paid != null)
                attrs.put("isActive", isActive());
            if( data.signed != null)
                attrs.put("isAssigned", isAssigned());
            if( data.refunded != null)
                attrs.put("isDirect", isDirect());
            if( data.insured != null)
                attrs.put("isSynchronized", isSynchronized());

            // Operator markup and its percent flag are written together, and only when the markup
            // is nonzero.
            if (hasOperatorMarkup()) {
                attrs.put("operatorMarkup", getOperatorMarkup());
                attrs.put("isOperatorMarkupInPercent", isOperatorMarkupInPercent());
            }

            if (getTotalFare() != null) {
                attrs.put("totalFare", getTotalFare());
            }

            if (hasFrom()) {
                attrs.put("from", getFrom().toJson());
            }

            if (hasDestination()) {
                attrs.put("to", getDestination().toJson());
            }

            attrs.put("note", getNote());

            attrs.put("queue_id", getQueueId());
            attrs.put("status", getStatus());

            // The rate goes out under "tariff", matching the fallback key fromJson reads.
            if (hasRate()) {
                attrs.put("tariff", getRate().toJson());
            }

            if (hasPriority()) {
                attrs.put("priority", getPriority().toJson());
            }

            // Noncash payment is sent only when true; a missing key means cash on the reading
            // side.
            if (isNoncashPayment()) {
                attrs.put("noncashPayment", isNoncashPayment());
            }

            if (hasClient()) {
                attrs.put("client", getClient().toJson());
            }

            if (hasService()) {
                attrs.put("service", getService().toJson());
            }

            // Адаптация под тариф с фиксированной стоимостью
            Rate rate = getRate();
            // A fixed-price rate with a positive fare also gets a top-level "fare", which fromJson
            // reads into a new rate before the tariff object fills it in.
            if (rate != null && rate.isFixed() && rate.getFare().signum() > 0) {
                attrs.put("fare", rate.getFare());
            }

            // Add extras
            final List<OrderExtra> extras = getExtras();
            // A non-null but empty list still writes an empty "extras" array, while a null list
            // leaves the key out.
            if (extras != null) {
                JSONArray extrasJson = new JSONArray();
                for( OrderExtra extra : extras ) {
                    extrasJson.put( extra.toJson() );
                }
                attrs.put("extras", extrasJson);
            }

            // add waypoints
            final List<Place> waypoints = getWaypoints();
            JSONArray waypointsArray = new JSONArray();
            if (waypoints != null) {
                for( Place waypoint : waypoints ) {
                    waypointsArray.put( waypoint.toJson() );
                }
                attrs.put("waypoints", waypointsArray);
            }

            // Modifiers are keyed by their name, so two modifiers with the same name produce a
            // single entry, the later one winning.
            if (hasMarkups()){
                JSONObject modifiers = new JSONObject();
                for( PriceModifier modifier : getMarkupModifiers() ) {
                    modifiers.put( modifier.getName(), modifier.toJson());
                }
                attrs.put("markup", modifiers);
            }

            if (hasDiscounts()){
                JSONObject modifiers = new JSONObject();
                for( PriceModifier modifier : getDiscountModifiers() ) {
                    modifiers.put( modifier.getName(), modifier.toJson());
                }
                attrs.put("discount", modifiers);
            }


            // time attributes
            JSONObject time = new JSONObject();
            // All times are sent as ISO strings; a reservation goes out under "reservation" only,
            // never "reservationLocal".
            time.put("registered", AppUtils.formatIsoDate(getRegistered()));
            time.put("arrived", AppUtils.formatIsoDate(getArrived()));
            time.put("confirmed", AppUtils.formatIsoDate(getConfirmed()));
            time.put("bindMinutes", getBindMinutes());
            time.put("deliveryReported", AppUtils.formatIsoDate(getDeliveryReported()));
            time.put("delivered", AppUtils.formatIsoDate(getDelivered()));
            time.put("reservation", AppUtils.formatIsoDate(getReservation()));

            attrs.put("time", time);
            json.put("attributes", attrs);

        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }

        return json;
    }

    public boolean hasDestination() {
        return data.dropoffPoint != null;
    }

    public Place getDestination() {
        if (!hasDestination()) {
            return null;
        }

        return new Place(data.dropoffPoint );
    }

    public void setTo(Place place) {
        // A null place clears the destination, as setFrom does for the pickup point.
        data.dropoffPoint = place == null ? null : place.data;
    }

    public void setRegistered(String isoDateString) {
        // The registered time is kept in the entity's updatedDate field, parsed from ISO text by
        // AppUtils.
        data.updatedDate = AppUtils.parseIsoDate(isoDateString);
    }

    public void setRegistered(Date date) {
        data.updatedDate = date;
    }

    public Date getRegistered() {
        return data.updatedDate;
    }
    public String getRegisteredText() {
        return formatDate(getRegistered());
    }

    public void setArrived(String isoDateString) {
        data.closedDate = AppUtils.parseIsoDate(isoDateString);
    }

    public Date getArrived() {
        return data.closedDate;
    }

    public void setConfirmed(Date date) {
        data.dueDate = date;
    }

    public void setConfirmed(String isoDateString) {
        data.dueDate = AppUtils.parseIsoDate(isoDateString);
    }

    public Date getConfirmed() {
        return data.dueDate;
    }

    public void setBindMinutes(Integer minutes) {
        // Bind minutes are kept in the entity's version field.
        data.version = minutes;
    }

    public Integer getBindMinutes() {
        return data.version;
    }

    public void setDelivered(String isoDateString) {
        data.deliveredDate = AppUtils.parseIsoDate(isoDateString);
    }

    public void setDelivered(Date date) {
        data.deliveredDate = date;
    }

    public Date getDelivered() {
        return data.deliveredDate;
    }

    public void setDeliveryReported(String isoDateString) {
        data.shippedDate = AppUtils.parseIsoDate(isoDateString);
    }

    public void setDeliveryReported(Date date) {
        data.shippedDate = date;
    }

    public Date getDeliveryReported() {
        return data.shippedDate;
    }

    public void setExtras(List<OrderExtra> extras) {
        // Clears the existing list in place before copying, so passing null leaves the order with
        // no extras.
        data.notes.clear();

        if( extras != null ) {
            for (OrderExtra extra : extras) {
                data.notes.add(extra.data);
            }
        }

    }

    public void addExtra(OrderExtra extra) {
        data.notes.add(extra.data);
    }

    public void clearExtras() {
        data.notes.clear();
    }

    public List<OrderExtra> getExtras() {
        // Returns null only when the entity list itself is null; otherwise it returns new
        // wrappers, so changes to the returned list do not reach the order.
        if( data.notes == null )
            return null;

        final List<OrderExtra> extras = new ArrayList<>();
        for( SettingsEntity extraData : data.notes) {
            extras.add(new OrderExtra(extraData));
        }

        return extras;
    }

    /**
     * Return comma-separated extras list
     */
    public String getExtrasDescription() {
        // Each extra gives its short name, with " xN" added when the count is above one; two
        // extras with counts 2 and 1 give "A x2, B".
        List<String> extrasList = new ArrayList<>();
        if (hasExtras()) {
            List<OrderExtra> extras = getExtras();
            for (OrderExtra extra : extras) {
                String txt = extra.getShortName();
                if( extra.getCount() > 1 ) {
                    txt += " x" + extra.getCount();
                }
                extrasList.add(txt);
            }
        }

        if (extrasList.size() > 0) {
            return AppUtils.join(extrasList, ", ");
        }

        return "";
    }

    public boolean hasExtras() {
        return data.notes != null && ! data.notes.isEmpty();
    }

    public void setWaypoints(List<Place> waypoints) {
        // Builds a new list of the places' entities and replaces the old one, so the order holds
        // the waypoint entities, not the Place wrappers.
        List<PlaceData> waypointData = new ArrayList<>();
        for (Place waypoint : waypoints) {
            waypointData.add(waypoint.data);
        }
        data.items = waypointData;
    }

    public void setWaypointsFromJson(String json) {
        // Null or empty text leaves the current waypoints untouched; otherwise the list is
        // replaced even if parsing later fails, keeping the points read before the error.
        if( json != null && ! json.isEmpty() ) {
            data.items = new ArrayList<>();

            try {

                final JSONArray seq = new JSONArray(json);
                for (int i = 0; i < seq.length(); i++) {
                    LogUtils.logDebug("skat", "Читаем точку " + i);
                    JSONObject placeRaw = seq.getJSONObject(i);
                    final Place point = new Place();
                    point.fromJson(placeRaw);
                    data.items.add(point.data);
                }

            } catch( JSONException ex ) {
                ex.printStackTrace();
            }
        }
    }

    public List<Place> getWaypoints() {
        // Null means no waypoint list at all, which toJson treats as no "waypoints" key.
        if (data.items == null) {
            return null;
        }

        List<Place> waypoints = new ArrayList<>();
        for( PlaceData waypointData : data.items)
            waypoints.add(new Place(waypointData));

        return waypoints;
    }

    public boolean hasWaypoints() {
        return (data.items != null) && data.items.size() > 0;
    }

    /**
     * Returns fixed markup amount
     * @return BigDecimal
     */
    public BigDecimal getMarkup() {
        // The fixed markup is stored in the entity's discount field, written by setMarkup and by
        // applyRateCode.
        return data.discount;
    }

    /**
     * Returns total fixed markup for order
     * @return BigDecimal
     */
    public BigDecimal getMarkupFixedSum() {
        // Modifier amounts, when any modifiers exist, replace the operator and place markups,
        // while extras are always added on top.
        BigDecimal markupSum = BigDecimal.ZERO;

        if( hasMarkups() ) {
            for (PriceModifier m : getMarkupModifiers()) {
                markupSum = markupSum.add(m.getAmount());
            }
        }
        else {
            if (hasOperatorMarkup() && ! isOperatorMarkupInPercent()) {
                markupSum = markupSum.add(getOperatorMarkup());
            }

            if (hasFrom()) {
                final Place from = getFrom();
                if (from.hasMarkup()) {
                    markupSum = markupSum.add(from.getMarkup());
                }
            }
            if (hasDestination()) {
                final Place dest = getDestination();
                if (dest.hasMarkup()) {
                    markupSum = markupSum.add(dest.getMarkup());
                }
            }

            if (hasWaypoints()) {
                for (Place point : getWaypoints()) {
                    if (point.hasMarkup()) {
                        markupSum = markupSum.add(point.getMarkup());
                    }
                }
            }

        }

        // An extra with a total price adds that total; otherwise it adds its rate price once plus
        // its unit price times the count, so a rate price of 30 and price 20 with count 2 add 30 +
        // 40 = 70.
        if( hasExtras() ) {
            for (OrderExtra extra : getExtras()) {
                if( extra.getCount() > 0) {
                    if( extra.getTotalPrice() != null) {
                        markupSum = markupSum.add(extra.getTotalPrice());
                    } else {
                        if (extra.getRatePrice() != null) {
                            markupSum = markupSum.add(extra.getRatePrice());
                        }
                        markupSum = markupSum.add(extra.getPrice().multiply(new BigDecimal(extra.getCount())));
                    }
                }
            }
        }

        return markupSum;
    }

    /**
     * Returns percentage markup for order
     * @return BigDecimal
     */
    public BigDecimal getTotalMarkupPercent() {
        // Like the fixed sum, modifier percents, when present, replace the operator, load and
        // place percents, and extras are added either way.
        BigDecimal markupSum = BigDecimal.ZERO;

        if( hasMarkups() ) {
            for (PriceModifier m : getMarkupModifiers()) {
                markupSum = markupSum.add(m.getPercent());
            }
        }
        else {
            if (hasOperatorMarkup() && isOperatorMarkupInPercent()) {
                markupSum = markupSum.add(getOperatorMarkup());
            }

            // The load markup is a fraction, scaled by 100 here so it adds as a percent: 0.15 adds
            // 15.
            if( hasRate() && getRate().hasLoadMarkup() )
                markupSum = markupSum.add( getRate().getLoadMarkup().multiply( new BigDecimal(100) ));

            if (hasFrom()) {
                final Place from = getFrom();
                if (from.hasPercentMarkup()) {
                    markupSum = markupSum.add(from.getMarkupPercent());
                }
            }
            if (hasDestination()) {
                final Place dest = getDestination();
                if (dest.hasPercentMarkup()) {
                    markupSum = markupSum.add(dest.getMarkupPercent());
                }
            }

            if (hasWaypoints()) {
                for (Place point : getWaypoints()) {
                    if (point.hasPercentMarkup()) {
                        markupSum = markupSum.add(point.getMarkupPercent());
                    }
                }
            }
        }

        // Only extras without a total price add a percent, scaled by count: 5 percent with count 2
        // adds 10.
        if( hasExtras() ) {
            for (OrderExtra extra : getExtras()) {
                if( extra.getCount() > 0) {
                    if( extra.getTotalPrice() == null) {
                        markupSum = markupSum.add(extra.getPricePercent().multiply(new BigDecimal((extra.getCount()))));
                    }
                }
            }
        }

        return markupSum;
    }

    /**
     * Sets fixed markup sum
     * @param markup
     */
    public void setMarkup(BigDecimal markup) {
        data.discount = markup;
    }

    /**
     * Attaches list of markup to the order
     * @param markupModifiers
     */
    public void setMarkups(List<PriceModifier> markupModifiers) {
        // Stores the modifiers' entities, cast to balance entities, replacing any earlier markup
        // list.
        List<BalanceEntity> attachments = new ArrayList<>();
        for( PriceModifier item : markupModifiers)
            attachments.add((BalanceEntity) item.data);

        data.attachments = attachments;
    }

    /**
     * Returns markup modifiers list
     */
    public List<PriceModifier> getMarkupModifiers() {
        // Always returns a list, empty when no markups are stored, so callers can loop without
        // checking for null.
        List<PriceModifier> markups = new ArrayList<>();
        if( data.attachments != null ) {
            for (BalanceEntity markup : data.attachments)
                markups.add(new PriceModifier(markup));
        }

        return markups;
    }

    /**
     * Return list of discount modifiers
     */
    public List<PriceModifier> getDiscountModifiers() {
        List<PriceModifier> discounts = new ArrayList<>();
        if( data.events != null ) {
            for (BalanceEntity discount : data.events)
                discounts.add(new PriceModifier(discount));
        }

        return discounts;
    }

    /**
     * Check if order has any markup modifiers
     */
    public boolean hasMarkups() {
        return data.attachments != null && data.attachments.size() > 0;
    }

    /**
     * Return fixed discount order sum
     */
    public BigDecimal getDiscountFixedSum() {
        BigDecimal discount = BigDecimal.ZERO;

        // Adds the balance field of each discount entity; the loop reads data.events directly, so
        // the discount list must be set before this is called.
        for( BalanceEntity item : data.events ) {
            discount = discount.add( item.balance );
        }

        return discount;
    }

    /**
     * Return percentage discount order sum
     */
    public BigDecimal getDiscountPercentSum() {
        BigDecimal discount = BigDecimal.ZERO;

        // Adds the credit field of each discount entity, the percent part of each discount.
        for( BalanceEntity item : data.events ) {
            discount = discount.add( item.credit );
        }

        return discount;
    }

    public void setDiscounts(List<PriceModifier> discounts) {
        // Replaces the whole discount list, not merging with earlier entries.
        List<BalanceEntity> events = new ArrayList<>();
        for( PriceModifier item : discounts) {
            events.add((BalanceEntity) item.data);
        }

        data.events = events;
    }

    public boolean hasDiscounts() {
        return data.events != null && data.events.size() > 0;
    }

    public boolean hasPriceAdjustments() {
        return hasDiscountAmount() || hasCharges();
    }

    public boolean hasDiscountAmount() {
        // True when either the fixed or the percent discount total is positive; zero or negative
        // totals count as no discount.
        BigDecimal sum = getDiscountFixedSum();
        if (sum != null && sum.compareTo(BigDecimal.ZERO) > 0) {
            return true;
        }

        sum = getDiscountPercentSum();
        if (sum != null && sum.compareTo(BigDecimal.ZERO) > 0) {
            return true;
        }

        return false;
    }

    /**
     * Проверяет, есть ли какая нибудь наценка
     */
    public boolean hasCharges() {
        // Returns on the first positive charge found, in this order: stored fixed markup, operator
        // markup, rate load markup, places, then extras.
        if( getMarkup().signum() > 0 )
            return true;

        if (hasOperatorMarkup())
            return true;

        if( hasRate() && getRate().hasLoadMarkup() )
            return true;

        if (hasFrom()) {
            final Place from = getFrom();
            if (from.hasMarkup()) {
                return true;
            }
        }
        if (hasDestination()) {
            final Place dest = getDestination();
            if (dest.hasMarkup()) {
                return true;
            }
        }

        if (hasWaypoints()) {
            for (Place point : getWaypoints()) {
                if (point.hasMarkup()) {
                    return true;
                }
            }
        }
        if( hasExtras() ) {
            for (OrderExtra extra : getExtras()) {
                if( extra.getCount() > 0) {
                    if( extra.getTotalPrice() != null) {
                        if( extra.getTotalPrice().compareTo(BigDecimal.ZERO) > 0)
                            return true;
                    }
                    else {
                        // For extras without a total price, a positive rate price, unit price
                        // times count or percent each count as a charge on its own.
                        if( extra.getRatePrice() != null && extra.getRatePrice().compareTo(BigDecimal.ZERO) > 0)
                            return true;
                        if( extra.getPrice().multiply(new BigDecimal(extra.getCount())).compareTo(BigDecimal.ZERO) > 0)
                            return true;

                        if( extra.getPricePercent().compareTo(BigDecimal.ZERO) > 0)
                            return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean isTariffChangeDisabled() {
        // A null flag counts as tariff change allowed.
        return (data.returned != null) ? data.returned : false;
    }

    public void setTariffChangeDisabled(boolean isDisabled) {
        data.returned = isDisabled;
    }

    public boolean isExtrasChangeDisabled() {
        return (data.archived != null) ? data.archived : false;
    }

    public void setExtrasChangeDisabled(boolean isDisabled) {
        data.archived = isDisabled;
    }

    /**
     * Если установлена минимальная цена тарифа и сумма с наценнкой по заказу меньше,
     * возвращает минимальную цену тарифа
     * @param baseValue Базовая стоимость
     * @return финальная цена
     */
    public BigDecimal applyMarkup(BigDecimal baseValue) {
        // Fixed plus percent markup for this price: with base 1000, fixed 50 and 10 percent the
        // sum is 150.00, giving 1150.00.
        final BigDecimal markupSum = getMarkupAmount(baseValue);

        if( markupSum.signum() == 0 )
            return baseValue;

        LogUtils.logVerbose("skatService", "markup input price " + baseValue);
        // Applying markup sum
        BigDecimal amount = baseValue.add( markupSum );
        // A negative markup that would bring the price to zero or below is ignored, so base 100
        // with markup -150 returns 100.
        if (amount.signum() <= 0) { // Keep base value if result is not positive
            amount = baseValue;
        }

        // The minimum fare applies only when the rate asks for it to be shown; for example 1150
        // becomes 1200 when the minimum fare is 1200.
        if( getRate() != null && getRate().isShowMinFare() &&
            amount.compareTo( getRate().getMinFare() ) < 0 ) {
            amount = getRate().getMinFare();
        }

        LogUtils.logVerbose("skatService", "Сумма с наценкой: " + amount);
        return amount;
    }

    public BigDecimal applyDiscount(BigDecimal amount) {
        LogUtils.logVerbose("skatService", "input price " + amount);
        // Applying discount sum
        BigDecimal discount = getDiscountAmount( amount );

        if( discount.signum() == 0 )
            return amount;

        BigDecimal newAmount = amount.subtract( discount );
        // A discount larger than the price is clamped so the result is never below zero.
        newAmount = newAmount.max(BigDecimal.ZERO);
        LogUtils.logVerbose("skatService", "Сумма со скидкой: " + newAmount);
        return newAmount;
    }


    /**
     * Возвращает сумму наценки зависимости от указанной от стоимости
     * @param baseValue
     */
    public BigDecimal getMarkupAmount(BigDecimal baseValue) {

        // The fixed part comes from getMarkupFixedSum and the percent part from percentOf, both
        // built from the same sources.
        BigDecimal amount = getMarkupFixedSum();
        amount = amount.add( percentOf( baseValue ));

        return amount;
    }

    public BigDecimal getDiscountAmount(BigDecimal baseValue) {

        // Discount
        BigDecimal amount = getDiscountFixedSum();
        // The percent part is rounded to two places with HALF_UP, as in percentOf: 7.5 percent of
        // 99 gives 7.43.
        amount = amount.add(
                baseValue.multiply(
                        getDiscountPercentSum()
                ).divide(
                        BigDecimal.valueOf( 100 ),
                        2,
                        RoundingMode.HALF_UP
                )
        );

        return amount;
    }

    /**
     * The sum is multiplied by the percent first, then divided by 100 and rounded to two places
     * (HALF_UP). So 12.5% of a sum of 1000 gives 125.00.
     */
    public BigDecimal percentOf( BigDecimal sum ) {
        return sum.multiply(
                getTotalMarkupPercent()
        ).divide(
                BigDecimal.valueOf( 100 ),
                2,
                RoundingMode.HALF_UP
        );
    }

    public Date getReservation() {
        // The reservation date is kept in the entity's createdDate field.
        return data.createdDate;
    }

    public void setSequenceNumber(int sequenceNumber ) {
        data.priority = sequenceNumber;
    }

    public void setMarkupInPercent( boolean isPercent ) {
        data.taxable = isPercent;
    }

    public boolean isReserved() {
        return ( data.cancelled != null ) ? data.cancelled : false;
    }

    /**
     * The reserved flag lives in the entity's cancelled field, which isReserved reads as false
     * when null.
     */
    public void setReserved( boolean reserved ) {
        data.cancelled = reserved;
    }

    public void setReservationDate( Date reservationDate ) {
        data.createdDate = reservationDate;
        // Passing null clears the reservation and the reserved flag together.
        data.cancelled = ( reservationDate != null );
    }

    public void setReservationTime(String isoDateString) {
        data.createdDate = AppUtils.parseIsoDate(isoDateString);
        // Always marks the order reserved, even when the text gives no date.
        data.cancelled = true;
    }

    public void setReservationDateTime(String dateTime) {
        DateTime jodadt;
        // A space means date and time in "dd.MM HH:mm" with the current year; otherwise the text
        // is only a time placed on today's date.
        if( dateTime.contains(" ") ) {
            // Date and time set
            jodadt = DateTime.parse(dateTime, DateTimeFormat.forPattern("dd.MM HH:mm").withDefaultYear(DateTime.now().getYear()))
                            .withZoneRetainFields(DateTimeZone.UTC);
        }
        else {
            // If only time set, append current date
            jodadt = LocalTime.parse(dateTime, DateTimeFormat.forPattern("HH:m"))
                    .toDateTimeToday()
                    .withZoneRetainFields(DateTimeZone.UTC);
        }

        // The fields were kept as if in UTC, so subtracting the device zone offset gives the same
        // wall-clock time locally: "05.03 14:30" at UTC+3 becomes 11:30 UTC, which is 14:30 on the
        // device.
        Date date = jodadt.toDate();
        // apply timezone offset
        date.setTime(date.getTime() - TimeZone.getDefault().getOffset(date.getTime()));
        setReservationDate(date);
    }

    public String getReservationText() {
        return formatDate(getReservation());
    }

    protected String formatDate(Date date) {
        // A null date gives an empty string, so getDescription adds no reservation time.
        if (date == null)
            return ("");

        SimpleDateFormat dateFormat;
        // Today's dates show only the time; other days also show the weekday and day.month.
        if (DateUtils.isToday(date.getTime())) {
            dateFormat = new SimpleDateFormat("HH:mm", Locale.GERMAN);
        }
        else {
            dateFormat = new SimpleDateFormat("EE dd.MM HH:mm", Locale.getDefault());
        }

        return dateFormat.format(date);
    }

    public boolean hasPositiveId() {
        // Null, zero and negative ids all count as not positive.
        return (data.orderId != null) && data.orderId > 0;
    }

    public boolean isDataNull() {
        return data == null;
    }

    public void setClientPriority(Double priority) {
        // Client priority is kept in the entity's total field, set from both "client_priority" and
        // the priority level's value.
        data.total = priority;
    }

    /**
     * Formatted fare with markups and discounts
     */
    public String getFareDescription() {
        BigDecimal fareValue = getTotalFare();
        String fareDesc = "";

        // A reserved order with a positive total fare shows only that total, leaving out markups
        // and discounts.
        if( isReserved() && fareValue != null 
         && fareValue.compareTo(BigDecimal.ZERO) > 0) {
                return fareValue.toString();
        }

        Rate rate = getRate();
        if( rate != null ) {
            // Parts are appended in order: rate fare, +percent markup, +fixed markup, -fixed
            // discount, -percent discount; with 500, 10%, 50, 20 and 5% this gives
            // "500+10%+50-20-5%".
            fareValue = rate.getFare();
            if (fareValue != null && fareValue.compareTo(BigDecimal.ZERO) > 0) {
                fareDesc = fareValue.toString();
            }
        }

        fareValue = getTotalMarkupPercent();
        if (fareValue != null && fareValue.compareTo(BigDecimal.ZERO) > 0) {
            fareDesc += String.format(Locale.US, "+%s", fareValue) + "%";
        }

        fareValue = getMarkupFixedSum();
        if (fareValue != null && fareValue.compareTo(BigDecimal.ZERO) > 0) {
            fareDesc += String.format(Locale.US, "+%s", fareValue);
        }

        fareValue = getDiscountFixedSum();
        if( fareValue != null && fareValue.compareTo( BigDecimal.ZERO ) > 0 ) {
            fareDesc += String.format(Locale.US, "-%s", fareValue);
        }

        fareValue = getDiscountPercentSum();
        if( fareValue != null && fareValue.compareTo( BigDecimal.ZERO ) > 0 ) {
            fareDesc += String.format(Locale.US, "-%s%%", fareValue);
        }

        return fareDesc;
    }

    /**
     * Formatted markups and discounts of the order
     */
    public String getSurchargeDescription() {
        // Same parts as getFareDescription without the fare: 10%, 50, 20 and 5% give
        // "+10%+50-20-5%", and none give an empty string.
        BigDecimal fareValue = getTotalMarkupPercent();
        String fareDesc = "";
        if (fareValue != null && fareValue.compareTo(BigDecimal.ZERO) > 0) {
            fareDesc += String.format(Locale.US, "+%s", fareValue) + "%";
        }

        fareValue = getMarkupFixedSum();
        if (fareValue != null && fareValue.compareTo(BigDecimal.ZERO) > 0) {
            fareDesc += String.format(Locale.US, "+%s", fareValue);
        }

        fareValue = getDiscountFixedSum();
        if( fareValue != null && fareValue.compareTo( BigDecimal.ZERO ) > 0 ) {
            fareDesc += String.format(Locale.US, "-%s", fareValue);
        }

        fareValue = getDiscountPercentSum();
        if( fareValue != null && fareValue.compareTo( BigDecimal.ZERO ) > 0 ) {
            fareDesc += String.format(Locale.US, "-%s%%", fareValue);
        }

        return fareDesc;
    }

    /**
     * Markup amount for the given base price, formatted
     * @param markup Base price
     * @return Formatted markup amount or null if there is none
     */
    public String formatMarkup(BigDecimal markup) {
        // The argument is the base price, not a markup; base 1000 with 50 fixed and 10 percent
        // gives "150.00", and a zero markup gives null.
        final BigDecimal resultFare = getMarkupAmount( markup );

        if( resultFare == null || resultFare.signum() == 0 )
            return null;

        return String.format( Locale.ENGLISH, "%.2f", resultFare);
    }

    /**
     * Discount amount for the given base price, formatted
     * @param basePrice Base price
     * @return Formatted discount amount or null if there is none
     */
    public String formatDiscount(BigDecimal basePrice) {
        // Two decimals in an English locale so the decimal point stays a dot on any device; a zero
        // discount gives null.
        final BigDecimal resultFare = getDiscountAmount( basePrice );

        if( resultFare == null || resultFare.signum() == 0 )
            return null;

        return String.format( Locale.ENGLISH, "%.2f", resultFare);
    }

    public void setDirect(Boolean isDirect) {
        // The direct flag is kept in the entity's refunded field.
        data.refunded = isDirect;
    }

    public boolean isDirect() {
        return (data.refunded != null) ? data.refunded : false;
    }

    public void setActive(Boolean isActive) {
        // The active flag is kept in the entity's paid field; null reads as inactive.
        data.paid = isActive;
    }

    public boolean isActive() {
        return (data.paid != null) ? data.paid : false;
    }

    public void setAssigned(boolean assigned) {
        // The assigned flag is kept in the entity's signed field.
        data.signed = assigned;
    }

    public boolean isAssigned() {
        return (data.signed != null) ? data.signed : false;
    }

    public void setPaymentType(int paymentType ) {
        data.weight = paymentType;
    }

    @Override
    public boolean equals(Object aObject) {

        // Two orders are equal when their ids are equal, whatever their other fields hold.
        if (aObject instanceof Order) {
            return getId().equals(((Order)aObject).getId());
        }

        return false;
    }

    public boolean isSynchronized() {
        // The synchronized flag is kept in the entity's insured field; null reads as not
        // synchronized.
        return (data.insured != null) ? data.insured : false;
    }

    public void setSynchronized(Boolean isSynchronized) {
        data.insured = isSynchronized;
    }

    /**
     * Apply rate code string to order (scheme is RATE_ID+MARKUP-DISCOUNT)
     * @param rateCode
     */
    public void applyRateCode(String rateCode) {
        BigDecimal markupSum = BigDecimal.ZERO;
        BigDecimal discountSum = BigDecimal.ZERO;
        BigDecimal totalSum = BigDecimal.ZERO;
        boolean isMarkupPercent = false;
        boolean isDiscountPercent = false;
        String part;

        // The '+' part is split off first and parsed as the markup; a '-' part after the markup is
        // moved back to the rate text. For "T500-20+50": markup 50, then "T500-20" gives
        // discount 20 and rate text "T500".
        if (rateCode.contains("+")) {
            //Разбираем наценку
            String[] tokens = rateCode.split( "\\+" );

            // With "T500+10%-5" the '+' split gives "T500" and "10%-5"; the "-5" part goes back to
            // the rate text as "T500-5", and "10%" becomes a percent markup of 10.
            rateCode = tokens[0];
            part = tokens[1];
            if( part.contains( "-" ) ) {
                rateCode += part.substring( part.indexOf( '-' ) );
                part = part.substring( 0, part.indexOf( '-' ) );
            }

            if( part != null ) {
                if( part.endsWith( "%" ) ) {
                    isMarkupPercent = true;
                    part = part.substring( 0, part.length() - 1 );
                }

                markupSum = new BigDecimal( part );
            }
        }

        // Markup is always written, so a code without '+' resets the fixed markup to zero and the
        // percent flag to false.
        setMarkup(markupSum);
        setMarkupInPercent(isMarkupPercent);

        if( rateCode.contains( "-" ) ) {
            // Разбираем скидку
            String[] priceSlice = rateCode.split( "-" );

            // Only the first two '-' pieces are used; "T500-20" gives rate text "T500" and a
            // discount of 20.
            rateCode = priceSlice[0];
            part = priceSlice[1];

            if( part != null ) {
                if( part.endsWith( "%" ) ) {
                    isDiscountPercent = true;
                    part = part.substring( 0, part.length() - 1 );
                }

                discountSum = new BigDecimal( part );
            }
        }

        // A single discount modifier is always set, replacing earlier discounts, even when the
        // code has no '-' and the discount is zero.
        if (isDiscountPercent) {
            setDiscounts(PriceModifierFactory.of(new PriceModifier("discount", BigDecimal.ZERO, discountSum)));
        }
        else {
            setDiscounts(PriceModifierFactory.of(new PriceModifier("discount", discountSum, BigDecimal.ZERO)));
        }

        try {
            if (isReserved()) {
                // The first character of the rate text is skipped and the rest read as a number,
                // so "T500" with markup 50 and discount 20 gives 50 + 500 - 20 = 530, with the
                // markup added as is even when it is a percent.
                totalSum = markupSum.add(new BigDecimal(rateCode.substring(1))).subtract(discountSum);
                setTotalFare(totalSum);
            }
        } catch (NumberFormatException ex) {
            // do nothing
        }

    }

    public void setChatEnabled(boolean enabled) {
        // The chat flag is kept in the entity's express field, written by toJson as "has_chat"
        // only when set.
        data.express = enabled;
    }

    public boolean hasChat() {
        return (data.express != null) ? data.express : false;
    }

    public void setBonusInPercent(Boolean bonusInPercent) {
        // The bonus percent flag is kept in the entity's urgent field; null reads as false.
        data.urgent = bonusInPercent;
    }

    public boolean isBonusInPercent() {
        return (data.urgent != null) ? data.urgent : false;
    }

}
