/*
 * Turns a list of orders into list rows. setOrders sorts the incoming list with OrderComparator
 * and copies it into the adapter's own list, and getView inflates or recycles an item_order row,
 * then fills it in three passes. bindOrder sets texts and visibilities, applyPriorityColors
 * applies the order's priority colours, and applyTextSizes applies sizes derived from theme
 * dimensions and the user's text size preference. Icon glyphs for order extras come from a JSON
 * asset loaded once in the constructor. bindOrder sets a visibility for each field it fills,
 * because a recycled row still carries the previous order's state.
 */
package app.orders;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.order.CodePredicates;
import app.util2.AppUtils;
import app.util2.ColorUtils;
import app.util2.CurrencyInfo;
import app.util2.ThemeUtils;
import currency.CurrencyFormat;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.GlobalExtra;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.OrderExtra;
import su.zenlebex.client54_deliveio.model.ParcelableJsonObject;
import su.zenlebex.client54_deliveio.model.Place;
import su.zenlebex.client54_deliveio.model.PriorityLevel;
import su.zenlebex.client54_deliveio.ui.widgets.OrderItemLayout;
import su.zenlebex.client54_deliveio.ui.widgets.icons.Icon;

class OrdersAdapter extends BaseAdapter {

    /**
     * The adapter's own list; setOrders clears and refills it, so later changes to a caller's list
     * are not seen until setOrders is called again.
     */
    private ArrayList orders = new ArrayList();
    private OrderComparator comparator;
    Context context;
    /**
     * bindOrder shows a pickup distance only while this is non-null.
     */
    private Location lastLocation = null;
    /**
     * Icon name to glyph text, filled by loadIcons; stays an empty map if the asset could not be
     * read or parsed.
     */
    private Map icons;
    final CurrencyInfo settings = CurrencyFormat.getCurrency(App.getAppContext());
    /**
     * fontScale is an absolute text size chosen by readFontScale; the two ratios express the
     * theme's larger sizes relative to its base size so they can be applied on top of that chosen
     * size.
     */
    private final float baseFontSize, largeFontRatio, increasedFontRatio, fontScale;
    private boolean showDiscount = false;

    static class OrderRowHolder {
        OrderItemLayout itemLayout;
        TextView statusView;
        TextView sourceView;
        TextView routeView;
        TextView nameView;
        LinearLayout counterPartyLayout;
        TextView counterPartyNameView;
        TextView serviceView;
        LinearLayout extrasLayout;
        TextView amountView;
        TextView distanceView;
        TextView timeView;
        TextView commentView;
    }

    /**
     * baseFontSize must be assigned before readFontScale runs, because that method returns it for
     * "normal" and unknown settings. Example: base 16, increased 20 and large 24 give ratios 1.25
     * and 1.5; with "big" the source text becomes 20 × 1.5 = 30 and the route text 20 × 1.25 = 25.
     */
    public OrdersAdapter(Context context) {
        this.context = context;

        comparator = new OrderComparator();
        // Discount display is on only when the stored string equals "1"; a missing key defaults to
        // "0".
        showDiscount = Objects.equals(App.getDefaultPreferences().getString("show_discount", "0"), "1");

        loadIcons();

        baseFontSize = ThemeUtils.getDimension(context, R.attr.baseFontSize, true);
        float increasedFontSize = ThemeUtils.getDimension(context, R.attr.increasedFontSize, true);
        float largeFontSize = ThemeUtils.getDimension(context, R.attr.largeFontSize, true);
        this.largeFontRatio = largeFontSize / baseFontSize;
        this.increasedFontRatio = increasedFontSize / baseFontSize;
        this.fontScale = readFontScale(context);
    }

    /**
     * Looks each row view up once so recycled rows can reuse the cached references through the
     * view tag.
     */
    private OrderRowHolder createRow(View view) {
        final OrderRowHolder holder = new OrderRowHolder();
        holder.itemLayout = (OrderItemLayout)view.findViewById(R.id.orderItemLayout);
        holder.statusView = (TextView) view.findViewById(R.id.orderItemStatus);
        holder.sourceView = (TextView) view.findViewById(R.id.orderItemSrc);
        holder.routeView = (TextView) view.findViewById(R.id.orderItemRoute);
        holder.nameView = (TextView) view.findViewById(R.id.orderItemName);
        holder.counterPartyLayout = (LinearLayout) view.findViewById(R.id.orderItemCounterPartyLayout);
        holder.counterPartyNameView = (TextView) view.findViewById(R.id.orderItemCounterPartyName);
        holder.serviceView = (TextView) view.findViewById(R.id.orderItemService);
        holder.extrasLayout = (LinearLayout) view.findViewById(R.id.orderItemExtras);
        holder.amountView = (TextView) view.findViewById(R.id.orderItemAmount);
        holder.distanceView = (TextView) view.findViewById(R.id.orderItemDistance);
        holder.timeView = (TextView) view.findViewById(R.id.orderItemTime);
        holder.commentView = (TextView) view.findViewById(R.id.orderItemComment);
        return holder;
    }

    /**
     * setActive always runs. Without a priority, the row and text get the theme's default colours.
     */
    public void applyPriorityColors(final OrderRowHolder holder, final View row, Order order) {
        holder.itemLayout.setActive(order.isActive());

        PriorityLevel priority = order.getPriority();

        // Theme defaults are loaded first and then overridden one by one, so a priority may set
        // only a foreground or only a background colour.
        int priorityNoteFontColor = ThemeUtils.getThemeColor(context, R.attr.noteFontColor);
        int priorityFontColor = ThemeUtils.getThemeColor(context, R.attr.baseFontColor);

        int priorityBackgroundColor = ThemeUtils.getThemeColor(context, R.attr.defaultButtonBackground);
        // A priority foreground colour also replaces the note colour; Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse.
        if (priority != null && priority.getFgColor() != null) {
            priorityFontColor = Color.parseColor(priority.getFgColor());
            priorityNoteFontColor = priorityFontColor;
        }
        if (priority != null && priority.getBgColor() != null)
            priorityBackgroundColor = Color.parseColor(priority.getBgColor());

        row.setBackgroundColor(priorityBackgroundColor);
        // The source line is shifted 20% away from the font colour: darkened on any theme other
        // than "dark", lightened on "dark" or when the preference is missing.
        String theme = App.getDefaultPreferences().getString("theme", "dark");
        if (theme != null && !theme.equals("dark"))
            holder.sourceView.setTextColor(ColorUtils.darken(priorityFontColor, 0.2));
        else
            holder.sourceView.setTextColor(ColorUtils.lighten(priorityFontColor, 0.2));

        holder.routeView.setTextColor(priorityFontColor);
        holder.nameView.setTextColor(priorityFontColor);
        holder.serviceView.setTextColor(priorityFontColor);
        holder.amountView.setTextColor(priorityFontColor);
        holder.timeView.setTextColor(priorityFontColor);
        holder.distanceView.setTextColor(priorityFontColor);
        holder.commentView.setTextColor(priorityNoteFontColor);
    }

    public void bindOrder(OrderRowHolder holder, Order order) {

        holder.statusView.setText(order.getStatusText(context));
        holder.statusView.setVisibility(AppUtils.isEmptyCharSequence(holder.statusView.getText()) ? View.GONE : View.VISIBLE);
        holder.sourceView.setText(order.getFrom() != null
                ? order.getFrom().formatAddress(context)
                : context.getResources().getString(R.string.point_has_coordinates_only));
        holder.sourceView.setVisibility(order.getFrom() != null ? View.VISIBLE : View.GONE);
        // Route lines are the waypoints followed by the destination, skipping blank addresses;
        // waypoints "A" and "" with destination "B" give "A", a newline, "B", and an empty result
        // hides the view.
        List<String> addresses = new ArrayList();
        if (order.hasWaypoints()) {
            for (Place point : (List<Place>) order.getWaypoints()) {
                final String address = point.formatAddress(context);
                if (!AppUtils.isBlank(address))
                    addresses.add(address);
            }
        }
        if (order.getDestination() != null) {
            final String destinationAddress = order.getDestination().formatAddress(context);
            if (!AppUtils.isBlank(destinationAddress))
                addresses.add(destinationAddress);
        }
        holder.routeView.setText(AppUtils.join(addresses, "\n"));
        holder.routeView.setVisibility(!AppUtils.isEmptyCharSequence(holder.routeView.getText()) ? View.VISIBLE : View.GONE);
        holder.nameView.setText(order.hasClient() ? order.getClient().getName() : "");
        holder.nameView.setVisibility(order.hasClient() ? View.VISIBLE : View.GONE);
        holder.counterPartyLayout.setVisibility(order.hasClient() && order.getClient().isCounterparty() ? View.VISIBLE : View.GONE);
        if (order.hasClient() && order.getClient().isCounterparty()) {
            holder.counterPartyNameView.setText(order.getClient().getCounterpartyName());
            holder.counterPartyLayout.setVisibility(View.VISIBLE);
        } else {
            holder.counterPartyLayout.setVisibility(View.GONE);
        }
        holder.serviceView.setText(order.hasService() ? order.getService().getName() : "");
        holder.serviceView.setVisibility(AppUtils.isEmptyCharSequence(holder.serviceView.getText()) ? View.GONE : View.VISIBLE);
        holder.extrasLayout.setVisibility(order.hasExtras() ? View.VISIBLE : View.GONE);
        // Icons from the row's previous order are removed before this order's are added, since the
        // row may be recycled.
        holder.extrasLayout.removeAllViews();

        if (order.hasExtras()) {
            for (OrderExtra extra : (List<OrderExtra>) order.getExtras()) {
                GlobalExtra globalExtra = extra.getGlobalExtra();
                // Extras without a global definition, or whose icon name has no glyph in the
                // loaded map, are skipped, so an empty map from a failed asset load shows no
                // icons.
                if (globalExtra == null) continue;
                String iconText = (String) icons.get(globalExtra.getIconName());
                if (AppUtils.isBlank(iconText)) continue;
                Icon icon = new Icon(context);
                icon.setText(iconText);
                icon.setTextColor(Color.parseColor(globalExtra.getIconColor()));
                icon.setPadding(0, 0, icon.scale(7), 0);
                // Icons use the theme's increased size directly, not the preference-based size
                // applied in applyTextSizes.
                icon.setTextSize(ThemeUtils.getDimension(context, R.attr.increasedFontSize, true));
                holder.extrasLayout.addView(icon);
            }
        }

        // Visibility is decided on the raw fare string before formatting, so only the exact text
        // "0" hides the amount.
        final String amount = order.getTotalFare().toString();
        holder.amountView.setText(CurrencyFormat.formatString(context, amount));
        holder.amountView.setVisibility(amount.equals("0") ? View.GONE : View.VISIBLE);

        // if order.reserved
        if (order.isReserved() && lastLocation != null && order.hasFrom()
                && order.getFrom().getLatitude() != 0 && order.getFrom().getLongitude() != 0) {
            // Reached only for reserved orders with a pickup whose latitude and longitude are both
            // non-zero, and only while lastLocation is set; Location.distanceTo gives metres,
            // shown as the raw float text.
            final Location fromLocation = new Location("gps");
            fromLocation.setLongitude(order.getFrom().getLongitude());
            fromLocation.setLatitude(order.getFrom().getLatitude());
            float distance = lastLocation.distanceTo(fromLocation);
            holder.distanceView.setText(String.valueOf(distance));
            holder.distanceView.setVisibility(View.VISIBLE);
        } else
            holder.distanceView.setVisibility(View.GONE);
        // Reserved orders show their reservation time text, others their registration time text; a
        // missing date leaves the text empty and the view hidden.
        String text = "";
        if (order.isReserved()) {
            if (order.getReservation() != null)
                text = order.getReservationText();
        } else {
            if (order.getRegistered() != null)
                text = order.getRegisteredText();
        }
        holder.timeView.setText(text);
        holder.timeView.setVisibility(AppUtils.isEmptyCharSequence(holder.timeView.getText())
                ? View.GONE : View.VISIBLE);
        // The note is trimmed, so a note of only whitespace hides the comment view.
        holder.commentView.setText(order.getNote().trim());
        holder.commentView.setVisibility(!AppUtils.isEmptyCharSequence(holder.commentView.getText())
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps the "foTextSize" preference to an absolute size: micro 10, small 14, big 20, large 26;
     * "normal", a null value or any other string fall back to the theme's base size.
     */
    public float readFontScale(Context context) {
        SharedPreferences prefs = App.getPreferences(context);
        final String fontSize = prefs.getString("foTextSize", "normal");
        if (fontSize == null) return baseFontSize;
        switch (fontSize) {
            case "micro":
                return (float)10;
            case "small":
                return (float)14;
            case "normal":
                return baseFontSize;
            case "big":
                return (float)20;
            case "large":
                return (float)26;
        }
        return baseFontSize;
    }

    /**
     * Reads the whole asset into a buffer sized by available() with one read, decodes it as UTF-8
     * JSON and converts it to a map. IO and JSON errors are only printed, leaving icons as the
     * empty map created first.
     */
    public void loadIcons() {
        icons = new HashMap();
        try {
            InputStream is = context.getAssets().open("fonts/fontawesome.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            int readed = is.read(buffer);
            is.close();
            if (readed > -1) {
                icons = ParcelableJsonObject.toMap(new JSONObject(new String(buffer, StandardCharsets.UTF_8)));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collections.sort reorders the caller's list in place before it is copied, so the caller sees
     * the sorted order too; null just empties the adapter, and notifyDataSetChanged redraws the
     * list in both cases.
     */
    public void setOrders(List orders) {
        this.orders.clear();
        if (orders != null) {
            Collections.sort(orders, comparator);
            this.orders.addAll(orders);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int i) {
        return orders.get(i);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an order's id changes whenever sorting moves it.
        return position;
    }

    public void applyTextSizes(final OrderRowHolder holder) {
        holder.sourceView.setTextSize(fontScale * largeFontRatio);
        holder.routeView.setTextSize(fontScale * increasedFontRatio);
        holder.statusView.setTextSize(fontScale);
        holder.distanceView.setTextSize(fontScale);
        holder.commentView.setTextSize(fontScale);
        holder.serviceView.setTextSize(fontScale);
        holder.amountView.setTextSize(fontScale * increasedFontRatio);
        holder.nameView.setTextSize(fontScale);
        holder.counterPartyNameView.setTextSize(fontScale);
        holder.timeView.setTextSize(fontScale);
        holder.commentView.setTextSize(fontScale);
    }

    /**
     * Rows are inflated only when no recycled view is given, and the holder travels in the view
     * tag. All three passes run on every call, so colours and sizes are reset along with the
     * content.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Order order = (Order) getItem(position);
        OrderRowHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_order, parent, false);
            holder = createRow(convertView);
            convertView.setTag(holder);
        } else {
            holder = (OrderRowHolder) convertView.getTag();
        }
        if (holder != null) {
            bindOrder(holder, order);
            applyPriorityColors(holder, convertView, order);
            applyTextSizes(holder);
        }
        return convertView;
    }

    /**
     * Sort order, first deciding rule wins: reserved orders before others; two reserved orders
     * with reservation times by earlier time; then by status rank; then confirmed before
     * unconfirmed, earlier confirmation first; finally lower id first.
     */
    public static class OrderComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return compareOrders((Order) o1, (Order) o2);
        }

        /**
         * Lower rank sorts earlier. Checks run in order and the first match wins: null 0, status 4
         * 1, isSpecialCode 2, isCodeThreeOrElevenOrSeven 3, isAtLeast90 5, anything else 4.
         */
        private int priorityRank(Integer status) {
            if (status == null) return 0;
            if (status.intValue() == 4)
                return 1;
            else if (CodePredicates.isSpecialCode(status))
                return 2;
            else if (CodePredicates.isCodeThreeOrElevenOrSeven(status))
                return 3;
            else if (CodePredicates.isAtLeast90(status))
                return 5;

            return 4;
        }

        private int sign(int x) {
            if (x == 0) return x;
            return x > 0 ? 1 : -1;
        }

        public int compareOrders(Order o1, Order o2) {

            // сравниваем предварительные
            if (o1.isReserved() && o1.isReserved() == o2.isReserved()
                    && o1.getReservation() != null && o2.getReservation() != null) {
                // The time difference is rounded to whole seconds before taking the sign, so
                // reservations under half a second apart compare equal and no later rule breaks
                // the tie. Example: 1500 ms rounds to 2 and gives 1; 400 ms rounds to 0.
                return sign((int) Math.round((o1.getReservation().getTime() - o2.getReservation().getTime()) / 1000.0));
            } else if (o1.isReserved() != o2.isReserved()) {
                return o1.isReserved() ? -1 : 1;
            }

            // Reached when neither order is reserved, or both are reserved but either lacks a
            // reservation time.
            final int priority1 = priorityRank(o1.getStatus());
            final int priority2 = priorityRank(o2.getStatus());

            if (priority1 != priority2)
                return sign(priority1 - priority2);

            if (o1.getConfirmed() != null && o2.getConfirmed() != null) {
                // Confirmation times use the same whole-second rounding as reservations.
                return sign((int) Math.round((o1.getConfirmed().getTime() - o2.getConfirmed().getTime()) / 1000.0));
            } else if (o1.getConfirmed() != null || o2.getConfirmed() != null) {
                return o1.getConfirmed() != null ? -1 : 1;
            } else {
                // This is the fallback when both confirmation times are missing.
                return sign(o1.getId() - o2.getId());
            }
        }
    }

}
