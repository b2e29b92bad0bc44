/*
 * Shows the list of free orders as rows with addresses, customer, service, distance, amounts,
 * extra icons and comment. setOrders replaces the backing list, sorts it by distance if the
 * setting asks for it, and notifies the list. getView then reuses or inflates a row and runs
 * bindOrder, applyColors and applyTextSizes on the row's cached holder, in that order. Display
 * options such as distance, sorting, text size and theme come from the default preferences, and
 * extra icons map to glyph codes loaded once from a JSON asset.
 */
package ui.freeorders;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.AppUtils;
import app.util2.ColorUtils;
import app.util2.CurrencyInfo;
import app.util2.ThemeUtils;

import currency.CurrencyFormat;

import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.FreeOrder;
import su.zenlebex.client54_deliveio.model.GlobalExtra;
import su.zenlebex.client54_deliveio.model.ParcelableJsonObject;
import su.zenlebex.client54_deliveio.ui.widgets.icons.Icon;

public class FreeOrderAdapter extends BaseAdapter {


    /**
     * Maps an icon name to its glyph string from the asset; it stays empty when loading fails, and
     * extras then show no icons.
     */
    private Map iconCodes;
    Context context;
    private ArrayList<FreeOrder> items;
    private OrderComparator comparator;
    /**
     * Preferences store these as strings; only "1" turns them on, and "1" is also the default when
     * unset.
     */
    private boolean sortByDistance = false;
    private boolean showDistance = false;
    final private float baseFontSize;
    final private float increasedFontSize;
    final private float largeFontSize;
    /**
     * Ratios of the theme's large and increased sizes to its base size, used to scale the chosen
     * list text size.
     */
    final private float largeScale;
    final private float increasedScale;
    private CurrencyInfo formatter;
    /**
     * Base text size for the rows, taken from the foTextSize preference once at construction.
     */
    private float textSize;

    public FreeOrderAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
        comparator = new OrderComparator();
        formatter = CurrencyFormat.getCurrency(context);
        SharedPreferences p = App.getDefaultPreferences();
        String af = p.getString("new_fo_showdist", "1");
        showDistance = Objects.equals(af, "1");
        String distsort = p.getString("new_fo_distsort", "1");
        sortByDistance = Objects.equals(distsort, "1");
        loadIcons();
        baseFontSize = ThemeUtils.getDimension(context, R.attr.baseFontSize, true);
        increasedFontSize = ThemeUtils.getDimension(context, R.attr.increasedFontSize, true);
        largeFontSize = ThemeUtils.getDimension(context, R.attr.largeFontSize, true);
        largeScale = largeFontSize / baseFontSize;
        increasedScale = increasedFontSize / baseFontSize;
        // loadTextSize falls back to baseFontSize, so this call must stay after that field is
        // assigned.
        textSize = loadTextSize();

    }

    /**
     * References to a row's views, found once per inflated row and kept in the view's tag so
     * recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView src;
        TextView dst;
        Icon counterPartyIcon;
        Icon abandonedIcon;
        TextView name;
        TextView service;
        ViewGroup extras;
        TextView amount;
        TextView approximateAmount;
        TextView distance;
        TextView regtime;
        TextView comment;
    }

    //прееинициализируемая 1 раз
    private ViewHolder createHolder(View view) {
        ViewHolder holder;
        holder = new ViewHolder();
        holder.src = view.findViewById(R.id.freeOrderItemSrc);
        holder.dst = view.findViewById(R.id.freeOrderItemDst);
        holder.counterPartyIcon = view.findViewById(R.id.freeOrderItemCounterPartyIcon);
        holder.abandonedIcon = view.findViewById(R.id.freeOrderItemAbandonedIcon);
        holder.name = view.findViewById(R.id.freeOrderItemName);
        holder.service = view.findViewById(R.id.freeOrderItemService);
        holder.extras = view.findViewById(R.id.freeOrderItemExtras);
        holder.amount = view.findViewById(R.id.freeOrderItemAmount);
        holder.approximateAmount = view.findViewById(R.id.freeOrderItemApproximateAmount);
        holder.distance = view.findViewById(R.id.freeOrderItemDistance);
        holder.regtime = view.findViewById(R.id.freeOrderItemRegtime);
        holder.comment = view.findViewById(R.id.freeOrderItemComment);
        return holder;
    }




    /**
     * An item's foreground color overrides both the note and the base font colors, and an item's
     * background overrides the theme button background. These are set on every bind because rows
     * are recycled and must not keep a previous order's colors.
     */
    public void applyColors(ViewHolder holder, View view, FreeOrder item) {
        int defaultNoteFontColor = ThemeUtils.getThemeColor(context, R.attr.noteFontColor);
        int defaultFontColor = ThemeUtils.getThemeColor(context, R.attr.baseFontColor);
        int finalBackgroundColor;
        int finalFontColor;

        if (item.getForegroundColor() != null) {
            defaultNoteFontColor = item.getForegroundColor();
            defaultFontColor = defaultNoteFontColor;
        }

        int defaultDefaultButtonBackground = ThemeUtils.getThemeColor(context, R.attr.defaultButtonBackground);
        if (item.getBackgroundColor() != null) {
            finalBackgroundColor = item.getBackgroundColor();
        } else {
            finalBackgroundColor = defaultDefaultButtonBackground;
        }
        view.setBackgroundColor(finalBackgroundColor);

        //Theme adjustments
        String theme = App.getDefaultPreferences().getString("theme", "dark");
        // A missing theme setting counts as dark, and any other theme darkens the source color by
        // the same 0.2 factor instead.
        if (theme == null || theme.equals("dark")) {
            //В темной теме адрес подачи чуть светлее основного текста
            finalFontColor = ColorUtils.lighten(defaultFontColor, 0.2);

        } else {
            finalFontColor = ColorUtils.darken(defaultFontColor, 0.2);
        }

        holder.src.setTextColor(finalFontColor);
        holder.dst.setTextColor(defaultFontColor);
        holder.name.setTextColor(defaultFontColor);
        holder.service.setTextColor(defaultFontColor);
        holder.regtime.setTextColor(defaultFontColor);
        holder.distance.setTextColor(defaultFontColor);

        // Without an item color, the icon uses a color state list from resources so it follows the
        // view's states.
        if (item.getForegroundColor() != null) {
            holder.counterPartyIcon.setTextColor(defaultFontColor);

        } else {
            holder.counterPartyIcon.setTextColor(context.getResources().getColorStateList(R.drawable.icon_states));
        }
        holder.comment.setTextColor(defaultNoteFontColor);
        holder.amount.setTextColor(defaultNoteFontColor);
        holder.approximateAmount.setTextColor(defaultNoteFontColor);

    }

    public void bindOrder(ViewHolder holder, FreeOrder item) {


        // A blank source shows a placeholder string in place of the address.
        holder.src.setText(!AppUtils.isBlank(item.getSource()) ? item.getSource() : context.getResources().getString(R.string.point_has_coordinates_only));

        holder.dst.setText(item.getDestination());
        holder.dst.setVisibility(AppUtils.isBlank(item.getDestination()) ? View.GONE : View.VISIBLE);


        holder.name.setText(item.getName());
        // The name stays visible when only a counterparty is set, because the counterparty text is
        // written into it further down.
        holder.name.setVisibility(AppUtils.isBlank(item.getName()) && AppUtils.isBlank(item.getCounterparty()) ? View.GONE : View.VISIBLE);

        holder.service.setText(item.getService());
        holder.service.setVisibility(AppUtils.isBlank(item.getService()) ? View.GONE : View.VISIBLE);


        // Distance is in meters, so 1500 shows as 1.50km; a zero distance or a disabled setting
        // hides the view.
        holder.distance.setText(String.valueOf(item.getDistance()));

        if (item.getDistance() != 0 && showDistance) {
            holder.distance.setVisibility(View.VISIBLE);
            float d = item.getDistance() / 1000.0F;
            holder.distance.setText(String.format(Locale.US, "%.2fkm", d));
        } else {
            holder.distance.setVisibility(View.GONE);
        }


        holder.regtime.setText(item.getRegTime());
        holder.regtime.setVisibility(AppUtils.isBlank(item.getRegTime()) ? View.GONE : View.VISIBLE);

        // The comment must not be null; it is trimmed so that a comment of only whitespace hides
        // the view.
        holder.comment.setText(item.getComment().trim());
        holder.comment.setVisibility(AppUtils.isEmptyCharSequence(holder.comment.getText()) ? View.GONE : View.VISIBLE);

        String amount;
        // A numeric total wins and is currency-formatted; otherwise the raw amount string is
        // shown, and a blank result hides the view.
        BigDecimal d = item.getTotal();
        if (d != null) {
            amount = String.format("%s", CurrencyFormat.formatBigDecimal(context, d, true));
        } else {
            amount = item.getAmount();
        }
        if (AppUtils.isBlank(amount)) {
            holder.amount.setVisibility(View.GONE);
        } else {
            holder.amount.setText(amount);
            holder.amount.setVisibility(View.VISIBLE);
        }

        //приблизительная сумма показывается с тильдой
        String approximateAmount = item.info;
        if (AppUtils.isBlank(approximateAmount)) {
            holder.approximateAmount.setVisibility(View.GONE);
        } else {
            holder.approximateAmount.setText(String.format("~%s",
                    CurrencyFormat.parseAndFormat(context, approximateAmount, true)));
            holder.approximateAmount.setVisibility(View.VISIBLE);
        }

        // Extras from a recycled row are removed first. Extras with no icon name, or with no glyph
        // in iconCodes, are skipped, and each icon color must be a string that Color.parseColor
        // accepts.
        holder.extras.removeAllViews();
        if (!item.extras.isEmpty()) {
            for (GlobalExtra extra : item.extras) {
                if (extra.getIconName() == null)
                    continue;

                String icon = (String) iconCodes.get(extra.getIconName());
                if (AppUtils.isBlank(icon))
                    continue;

                Icon textView = new Icon(context);
                textView.setText(icon);
                textView.setTextColor(Color.parseColor(extra.getIconColor()));
                textView.setPadding(0, 0, textView.scale(7), 0);
                float ts = ThemeUtils.getDimension(context, R.attr.increasedFontSize, true);
                textView.setTextSize(ts);
                holder.extras.addView(textView);
            }
        }

        // With a counterparty, the name becomes "counterparty (name)", or just the counterparty
        // when the name is blank.
        if (!AppUtils.isBlank(item.getCounterparty())) {
            holder.counterPartyIcon.setVisibility(View.VISIBLE);
            if (AppUtils.isBlank(item.getName())) {
                holder.name.setText(item.getCounterparty());
            } else {
                holder.name.setText(String.format("%s (%s)", item.getCounterparty(), item.name));
            }
        } else {
            holder.counterPartyIcon.setVisibility(View.GONE);
        }

        holder.abandonedIcon.setVisibility(item.isAbandoned() ? View.VISIBLE : View.GONE);

    }


    /**
     * Missing or unknown values fall back to the theme base size; the named presets are fixed
     * numbers that do not depend on the theme.
     */
    public float loadTextSize() {
        SharedPreferences preferences = App.getDefaultPreferences();
        String size = preferences.getString("foTextSize", "normal");
        if (size == null)
            return baseFontSize;
        switch (size) {
            case "micro":
                return 10;
            case "small":
                return 14;
            case "large":
                return 26;
            case "big":
                return 20;

        }
        return baseFontSize;
    }

    public View inflateItem(FreeOrder item, View view, ViewGroup parent) {
        ViewHolder holder;

        // New rows get a holder stored as the tag, recycled rows reuse it, and a row without a
        // holder is returned unbound.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_free_order, parent, false);
            holder = this.createHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (holder != null) {
            bindOrder(holder, item);
            applyColors(holder, view, item);
            applyTextSizes(holder);

        }
        return view;

    }

    public void applyTextSizes(ViewHolder holder) {

        // Sizes keep the theme's proportions: textSize 14 with base 16 and large 24 gives a source
        // size of 21.
        holder.src.setTextSize(textSize * largeScale);
        holder.dst.setTextSize(textSize * increasedScale);

        holder.distance.setTextSize(textSize);
        holder.comment.setTextSize(textSize);
        holder.name.setTextSize(textSize);
        holder.service.setTextSize(textSize);
        holder.amount.setTextSize(textSize * increasedScale);
        holder.approximateAmount.setTextSize(textSize * increasedScale);
        holder.regtime.setTextSize(textSize);

    }


    /**
     * Reads the whole asset into one buffer sized by available() and parses it as UTF-8 JSON. A
     * read or parse failure leaves iconCodes as the empty map created on the first line.
     */
    public void loadIcons() {
        iconCodes = new HashMap<String, String>();
        JSONObject jsonObject = null;
        try {
            AssetManager am_icons = context.getAssets();
            InputStream is_icons = am_icons.open("fonts/fontawesome.json");
            int size = is_icons.available();
            byte[] buffer = new byte[size];
            int r = is_icons.read(buffer);
            is_icons.close();
            if (r > -1) {
                String s = new String(buffer, StandardCharsets.UTF_8);
                jsonObject = new JSONObject(s);
                iconCodes = ParcelableJsonObject.toMap(jsonObject);
            }
        } catch (IOException | JSONException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * A null list just clears the rows, and sorting happens once here rather than in each getView.
     */
    public void setOrders(List<FreeOrder> newItems) {
        items.clear();
        if (newItems == null) {
            notifyDataSetChanged();
            return;
        }
        items.addAll(newItems);
        if (sortByDistance) {
            Collections.sort(items, comparator);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes whenever setOrders reorders or replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        FreeOrder item = ((FreeOrder) getItem(position));
        return inflateItem(item, view, viewGroup);
    }



    public static class OrderComparator implements Comparator<FreeOrder> {
        @Override
        public int compare(FreeOrder a, FreeOrder b) {
            return compareByPriority(a, b);
        }

        public int compareByPriority(FreeOrder a, FreeOrder b) {
            // Distances round to whole units and zero becomes 999999999, so orders without a
            // distance sort last: 0, 1200 and 300 sort to 300, 1200, 0.
            int aDist = Math.round(a.distance);
            if (aDist == 0) aDist = 999999999;
            int bDist = Math.round(b.distance);
            if (bDist == 0) bDist = 999999999;
            return aDist - bDist;
        }
    }


}
