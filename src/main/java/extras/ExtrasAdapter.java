/*
 * Presents a list of extras for one order, lets the user pick them, and collects the picks as
 * OrderExtra objects. The constructor and setOrder seed selectedExtras from the order's enabled
 * extras, and setAllExtras supplies the global catalogue. rebuildVisibleExtras then merges the
 * catalogue with the order's manual extras into the row list. getView binds each row either to an
 * on/off toggle or to a counter with +/- buttons, and the listeners edit selectedExtras directly.
 * saveState and restoreState carry all three lists through a Bundle under keys prefixed
 * "ExtrasAdapter_".
 */
package extras;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.AppUtils;
import app.util2.LogUtils;
import app.util2.ThemeUtils;

import currency.SoundPlayer;
import su.zenlebex.client54_deliveio.App;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.GlobalExtra;
import su.zenlebex.client54_deliveio.model.Order;
import su.zenlebex.client54_deliveio.model.OrderExtra;
import su.zenlebex.client54_deliveio.model.ParcelableJsonObject;
import su.zenlebex.client54_deliveio.ui.widgets.icons.Icon;

public class ExtrasAdapter extends BaseAdapter {
    private Order order;
    private Context context;
    /**
     * Global extras from setAllExtras; stays empty after construction until that is called.
     */
    private List allExtras = new ArrayList();
    /**
     * Rows actually shown; getCount, getItem and getItemId all index this list, so positions refer
     * to it.
     */
    private List visibleExtras = new ArrayList();
    /**
     * User's current choice as OrderExtra entries; getSelectedExtras hands out this same list, not
     * a copy.
     */
    private List selectedExtras = new ArrayList();
    private LayoutInflater inflater;
    private SharedPreferences preferences;
    /**
     * Icon name to glyph text, parsed from the bundled font JSON and used to fill each row's icon
     * view.
     */
    private Map icons;
    private SoundPlayer soundPlayer;

    /**
     * Since allExtras is still empty here, the first rebuild shows only the order's manual extras
     * until setAllExtras runs.
     */
    public ExtrasAdapter(Context context, Order order) {
        this.context = context;
        soundPlayer = new SoundPlayer(context.getApplicationContext());
        inflater = LayoutInflater.from(context);
        this.order = order;
        this.preferences = App.getDefaultPreferences();

        this.loadFontIcons();

        if (order != null && order.hasExtras()) {
            if (order.hasExtras()) {
                for (OrderExtra extra : (List<OrderExtra>) order.getExtras()) {
                    if (extra.isEnabled()) {
                        selectedExtras.add(extra);
                    }
                }
            }
            rebuildVisibleExtras();
        }
    }

    /**
     * Matches on the selected entry's data id against the global extra's entity id, narrowed to
     * int.
     */
    private boolean isSelected(GlobalExtra extra) {
        for (OrderExtra selected : (List<OrderExtra>) selectedExtras) {
            if (selected.data.getId() == (int) extra.getEntityId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads order unconditionally, so order must be non-null whenever this runs (setAllExtras
     * included).
     */
    private void rebuildVisibleExtras() {
        visibleExtras.clear();

        for (int i = 0; i < allExtras.size(); i++) {
            GlobalExtra extra = (GlobalExtra) allExtras.get(i);
            // Keeps an extra that is already selected even when it does not apply to the order's
            // queue, so existing choices stay visible.
            if (extra.appliesTo(order.getQueueId()) || isSelected(extra)) {
                visibleExtras.add(extra);
            }
        }

        // Add the order's extras that have no global extra (extra id 0).
        if (order.hasExtras()) {
            for (OrderExtra orderExtra : (List<OrderExtra>) order.getExtras()) {
                if (orderExtra.getExtraId() == 0) {
                    // Extra id 0 marks an extra with no catalogue entry; it is wrapped in a
                    // GlobalExtra so it can share the row type.
                    GlobalExtra manualExtra = new GlobalExtra();
                    manualExtra.setName(orderExtra.getName());
                    manualExtra.setShortName(orderExtra.getShortName());
                    manualExtra.setPrice(orderExtra.getPrice());
                    manualExtra.setPricePercent(orderExtra.getPricePercent());
                    manualExtra.setIconName("");
                    visibleExtras.add(manualExtra);
                }
            }
        }

        // Selected rows come first, then alphabetical by name; e.g. selected "Wax" sorts before
        // unselected "Bag", while two unselected rows order "Bag" before "Wax".
        Collections.sort(visibleExtras, new Comparator<GlobalExtra>() {
            @Override
            public int compare(GlobalExtra a, GlobalExtra b) {
                boolean sa = isSelected(a); // Make selected at the beginning of list.
                if (sa != isSelected(b)) {
                    return sa ? -1 : 1;
                } else {
                    return a.getName().compareTo(b.getName());
                }
            }
        });
    }

    public List getSelectedExtras() {
        return selectedExtras;
    }

    /**
     * On a read or parse failure the stack trace is printed and icons stays an empty map.
     */
    public void loadFontIcons() {
        icons = new HashMap();

        try {
            InputStream inputStream = context.getAssets().open("fonts/fontawesome.json");
            byte[] buffer = new byte[inputStream.available()];
            int bytesRead = inputStream.read(buffer);
            inputStream.close();

            // A -1 result means nothing was read, so the JSON parse is skipped.
            if (bytesRead > -1) {
                JSONObject json = new JSONObject(new String(buffer, StandardCharsets.UTF_8));
                icons = ParcelableJsonObject.toMap(json);
            }

        } catch (IOException | JSONException ex) {
            ex.printStackTrace();
        }
    }

    public void saveState(Bundle outState) {
        // Each list is copied into an ArrayList because putParcelableArrayList requires that type.
        outState.putParcelableArrayList("ExtrasAdapter_" + "selectedExtras", new ArrayList(selectedExtras));
        outState.putParcelableArrayList("ExtrasAdapter_" + "extras", new ArrayList(allExtras));
        outState.putParcelableArrayList("ExtrasAdapter_" + "visibleExtras", new ArrayList(visibleExtras));
    }

    public void restoreState(Bundle savedInstanceState) {
        LogUtils.logDebug("ExtrasAdapter", "onRestoreInstanceState");

        // Replaces the lists with the Bundle's copies without rebuilding or notifying, so views
        // update only on the next redraw.
        selectedExtras = savedInstanceState.getParcelableArrayList("ExtrasAdapter_" + "selectedExtras");
        allExtras = savedInstanceState.getParcelableArrayList("ExtrasAdapter_" + "extras");
        visibleExtras = savedInstanceState.getParcelableArrayList("ExtrasAdapter_" + "visibleExtras");
    }

    @Override public int getCount() {
        return visibleExtras.size();
    }

    @Override
    public Object getItem(int i) {
        return visibleExtras.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Entity id is narrowed to int before widening to the long return type.
        return (int) ((GlobalExtra) visibleExtras.get(i)).getEntityId();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // Rows are recycled: a new row gets a ViewHolder stored as its tag, a reused row gets its
        // holder back from the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.item_extras, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final GlobalExtra extra = (GlobalExtra) getItem(position);
        // Editing is allowed only when the order permits it, the "no_extras_change" preference is
        // not "1", and the extra applies to the order's queue; otherwise the controls are disabled
        // but still show state.
        final boolean extrasChange = !order.isExtrasChangeDisabled() && !preferences.getString("no_extras_change", "0").equals("1") && extra.appliesTo(order.getQueueId());

        OrderExtra orderExtra = null;

        // Finds the selected entry for this row by extra id; it stays null when the extra is not
        // selected.
        for (OrderExtra e : (List<OrderExtra>) selectedExtras) {
            if (e.getExtraId() == (int) extra.getEntityId()) {
                orderExtra = e;
                break;
            }
        }

        holder.name.setText(extra.getName());
        // A selected extra shows its own OrderExtra text, an unselected one the catalogue
        // description.
        holder.price.setText(orderExtra != null ? orderExtra.toString() : extra.describe(context));
        holder.icon.setText((CharSequence) icons.get(extra.getIconName()));
        holder.icon.setTextColor(Color.parseColor(extra.getIconColor()));

        // Enabled selections get the input background colour, all other rows the plain back
        // colour.
        if (orderExtra != null && orderExtra.isEnabled()) {
            holder.root.setBackgroundColor(ThemeUtils.getThemeColor(context, R.attr.inputBackground));
        } else {
            holder.root.setBackgroundColor(ThemeUtils.getThemeColor(context, R.attr.backColor));
        }

        if (extra.isAllowMultiple()) {
            // Display count and +/- buttons
            holder.stateToggle.setVisibility(View.GONE);
            holder.countView.setVisibility(View.VISIBLE);
            holder.increaseButton.setVisibility(View.VISIBLE);
            holder.decreaseButton.setVisibility(View.VISIBLE);

            holder.countView.setText(orderExtra != null && orderExtra.isEnabled() ? String.valueOf(orderExtra.getCount()) : "0");
            final TextView countView = holder.countView;
            holder.increaseButton.setActivated(orderExtra != null && orderExtra.isEnabled());
            holder.decreaseButton.setActivated(orderExtra != null && orderExtra.isEnabled());

            holder.increaseButton.setOnClickListener(null);
            holder.increaseButton.setEnabled(extrasChange);
            holder.increaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GlobalExtra extra = (GlobalExtra) getItem(position);
                    OrderExtra orderExtra = new OrderExtra();
                    orderExtra.setGlobalExtra(extra);
                    orderExtra.setExtraId((Integer) extra.getEntityId());
                    // New count is the shown number plus one, e.g. "2" becomes 3; a blank counter
                    // starts at 1.
                    int count = !AppUtils.isBlank(String.valueOf(countView.getText())) ? 1 + Integer.parseInt(String.valueOf(countView.getText())) : 1;
                    orderExtra.setCount(count);
                    countView.setText(String.valueOf(count));
                    soundPlayer.playSound("sound:extras:checkout");
                    orderExtra.setName(extra.getName());

                    // List.contains and remove use OrderExtra.equals, so the old entry is replaced
                    // only when equals matches it with the new one.
                    if (selectedExtras.contains(orderExtra)) {
                        selectedExtras.remove(orderExtra);
                    }

                    selectedExtras.add(orderExtra);
                }
            });

            holder.decreaseButton.setOnClickListener(null);
            holder.decreaseButton.setEnabled(extrasChange);
            holder.decreaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderExtra orderExtra = ((GlobalExtra) getItem(position)).toOrderExtra();
                    // Shown number minus one, clamped at zero, e.g. "0" gives -1 then 0; a blank
                    // counter also gives 0.
                    int count = !AppUtils.isBlank(String.valueOf(countView.getText())) ? Integer.valueOf(String.valueOf(countView.getText())) - 1 : 0;
                    count = count >= 0 ? count : 0;
                    orderExtra.setCount(count);
                    countView.setText(String.valueOf(count));

                    if (selectedExtras.contains(orderExtra)) {
                        selectedExtras.remove(orderExtra);
                    }

                    // A count of zero leaves the extra removed, which deselects it.
                    if (count > 0) {
                        selectedExtras.add(orderExtra);
                    }
                }
            });
        } else {
            // Display switch
            holder.stateToggle.setVisibility(View.VISIBLE);
            holder.countView.setVisibility(View.GONE);
            holder.increaseButton.setVisibility(View.GONE);
            holder.decreaseButton.setVisibility(View.GONE);

            // The old listener is detached before setChecked so a recycled row does not fire it
            // for its previous position.
            holder.stateToggle.setOnCheckedChangeListener(null);
            holder.stateToggle.setChecked(orderExtra != null && orderExtra.isEnabled());
            holder.stateToggle.setEnabled(extrasChange);

            holder.stateToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // position is captured per binding, so the row's item is looked up again when
                    // the toggle changes.
                    OrderExtra orderExtra = ((GlobalExtra) getItem(position)).toOrderExtra();

                    if (checked) {
                        soundPlayer.playSound("sound:extras:checkout");

                        if (selectedExtras.contains(orderExtra)) {
                            selectedExtras.remove(orderExtra);
                        }

                        selectedExtras.add(orderExtra);
                    } else {
                        selectedExtras.remove(orderExtra);
                    }
                }
            });
        }

        return view;
    }

    /**
     * Takes the caller's list itself, not a copy, and rebuilds rows immediately.
     */
    public void setAllExtras(List extras) {
        allExtras = extras;
        rebuildVisibleExtras();
    }

    /**
     * The selection is always reset from the order's enabled extras. visibleExtras is rebuilt
     * whenever the new order is not null.
     */
    public void setOrder(Order order) {
        this.order = order;
        selectedExtras.clear();

        if (order != null && order.hasExtras()) {
            for (OrderExtra extra : (List<OrderExtra>) order.getExtras()) {
                if (extra.isEnabled()) {
                    selectedExtras.add(extra);
                }
            }
        }

        if (order != null) {
            rebuildVisibleExtras();
        }
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    /**
     * Caches the row's child views so recycled rows skip repeated findViewById lookups.
     */
    public static class ViewHolder {
        LinearLayout root;
        Icon icon;
        TextView name;
        TextView price;
        ToggleButton stateToggle;
        TextView countView;
        Button increaseButton;
        Button decreaseButton;

        public ViewHolder(View view) {
            // The inflated item_extras view itself is the root, so its top element must be a
            // LinearLayout.
            root = (LinearLayout) view;
            icon = view.findViewById(R.id.icon);
            name = view.findViewById(R.id.name);
            price = view.findViewById(R.id.price);
            stateToggle = view.findViewById(R.id.stateButton);
            countView = view.findViewById(R.id.countTextView);
            increaseButton = view.findViewById(R.id.countIncreaseButton);
            decreaseButton = view.findViewById(R.id.countDecreaseButton);
        }
    }
}
