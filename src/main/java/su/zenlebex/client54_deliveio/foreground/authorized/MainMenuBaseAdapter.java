/*
 * Supplies rows for a main-menu grid or list, with the menu entries chosen by subclasses. The
 * constructor stores the context and then calls loadItems, which each subclass implements to fill
 * items with MenuItem objects. getView inflates item_main_menu, caches its three child views in a
 * ViewHolder kept as the row's tag, and binds the title and icon. It always hides the count badge,
 * so a subclass that wants a badge shows it after calling super.getView.
 */
package su.zenlebex.client54_deliveio.foreground.authorized;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import su.zenlebex.client54_deliveio.R;

abstract class MainMenuBaseAdapter extends BaseAdapter {
    public static class MenuItem {
        public String key;
        public String title;
        public int iconRes;

        public MenuItem(String key, String title, int iconRes) {
            this.key = key;
            this.title = title;
            this.iconRes = iconRes;
        }
    }

    static class ViewHolder {
        TextView titleView;
        TextView countView;
        ImageView iconView;
    }


    /**
     * Holds MenuItem objects and stays null until loadItems assigns it, so every implementation
     * must assign a list before getCount or getItem runs.
     */
    protected List items = null;

    /**
     * Runs from the base constructor, before any subclass field initializers; implementations may
     * call it again later to rebuild the list.
     */
    protected abstract void loadItems();

    protected Context context;

    public MainMenuBaseAdapter(Context context) {
        // Assigned before loadItems because implementations read strings through context.
        this.context = context;
        loadItems();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(final int i) {
        // The row id is just the position, so ids shift whenever items is rebuilt.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuItem item = (MenuItem) getItem(position);
        ViewHolder viewHolder;

        // A new row is inflated only when there is no recycled view; otherwise the holder saved in
        // its tag is reused.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_main_menu, parent, false);
            viewHolder = createHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (viewHolder != null) {
            viewHolder.titleView.setText(item.title);
            viewHolder.iconView.setImageResource(item.iconRes);
            // Reset on every bind because a recycled row may still show another entry's visible
            // badge.
            viewHolder.countView.setVisibility(View.GONE);
        }
        return convertView;
    }

    private ViewHolder createHolder(View convertView) {
        ViewHolder result = new ViewHolder();
        result.titleView = convertView.findViewById(R.id.mainMenuGridItemTitleText);
        result.countView = convertView.findViewById(R.id.mainMenuGridItemCountText);
        result.iconView = convertView.findViewById(R.id.mainMenuGridItemImage);
        return result;
    }
}
