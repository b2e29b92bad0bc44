/*
 * Supplies the region list to an adapter view and keeps it in step with incoming updates. The
 * adapter holds the regions, the selected region id and that region's order count. getView binds
 * each Region to a recycled item view through a ViewHolder, marking the selected region as
 * registered and showing new-order and free-order state on the grid layout. Update methods look a
 * region up by id, change its fields in place and call notifyDataSetChanged so that visible rows
 * are rebound. highlightRegion sets the new-orders mark and posts a task that clears it after
 * highlightDelayMs.
 */
package ui.regions;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.Region;
import su.zenlebex.client54_deliveio.ui.widgets.SquareGridLayout;

public class RegionListAdapter extends BaseAdapter {

    private List<Region> regions;
    private Context context;
    /**
     * Set in the constructor from the theme and replaced by setTextSize; getView applies it only
     * when it is non-null.
     */
    private Float textSizePx = null;
    private Integer selectedRegionId = null;
    private Integer orderCount = null;
    /**
     * A Handler built without arguments is bound to the looper of the thread that creates the
     * adapter, so highlight removal runs on that thread.
     */
    final Handler handler = new Handler();
    static int highlightDelayMs = 400;

    public RegionListAdapter(Context context) {
        this.context = context;
        this.initTextSize();
    }

    /**
     * Scans the list in order and returns the first region with this id, or null when no list is
     * set or no region matches.
     */
    public Region findRegionById(int regionId) {
        if ( regions != null ) {
            for ( Region r : regions ) {
                if ( r.id == regionId ) {
                    // Район найден
                    return r;
                }
            }
        }

        // Района с таким id не найдено
        return null;
    }

    private void clearNewOrdersFlag(int regionId) {
        // The region is looked up again when the delayed task runs. If setRegions replaced the
        // list in the meantime, the flag is cleared on the new list's region with that id, or
        // nothing happens.
        Region r = findRegionById(regionId);
        if ( r==null ) {
            // Если района с таким id нет в ленте - ничего не делаем
            return;
        }

        r.hasNewOrders = false;
        notifyDataSetChanged();
    }

    public boolean isSelected(int id) {
        if ( selectedRegionId==null ) return false;
        // Unboxes the stored id; for example, a selection of 7 and an id of 7 give true.
        return selectedRegionId==id;
    }

    public void highlightRegion(final int regionId) {
        // Подсвечиваем указанный район
        try {
            Region region = findRegionById(regionId);
            if ( region!=null ) {
                // Район найден, подсвечиваем

                region.hasNewOrders = true;
                notifyDataSetChanged();

                // Each call posts its own task, so highlighting the same region twice within
                // highlightDelayMs clears the mark when the first task runs, 400 ms after the
                // first call.
                Runnable runnable = new Runnable() { // определяем отложенную задачу
                    @Override
                    public void run() {
                        // Снимаем подсветку с указанного района
                        removeHighlight(RegionListAdapter.this, regionId);
                    }
                };
                // Запускаем по прошествии highlightDelayMs
                handler.postDelayed(runnable, highlightDelayMs);
            }
        } catch ( IndexOutOfBoundsException ignored ) {
            // Что-то не так
        } catch ( NullPointerException ignored ) {
            // Что-то не так
        }
    }

    static void removeHighlight(RegionListAdapter adapter, int regionId) {
        // Снимаем подсветку с указанного района
        adapter.clearNewOrdersFlag(regionId);
    }

    static class ViewHolder {
        // Используем паттерн ViewHolder
        TextView titleText;
        TextView contentText;
        SquareGridLayout gridLayout;
    }

    private ViewHolder createViewHolder(View view)
    {
        ViewHolder holder = new ViewHolder();

        holder.titleText = view.findViewById(R.id.regionItemTitleText);
        holder.contentText = view.findViewById(R.id.regionItemContentText);
        holder.gridLayout = view.findViewById(R.id.regionItemLayoutView);

        return holder;
    }

    private void initTextSize() {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getApplicationContext().getTheme();
        // Resolves the theme's textSize attribute into typedValue, following references to their
        // final value.
        theme.resolveAttribute(android.R.attr.textSize, typedValue, true);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager window = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        window.getDefaultDisplay().getMetrics(metrics);

        // Converts the theme's textSize attribute to pixels and stores it as is.
        float sizePx = typedValue.getDimension(metrics);

        textSizePx = sizePx;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter view requests no items until setRegions
        // supplies a list.
        return regions != null ? regions.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return regions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow list order and change whenever the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Region region = (Region)getItem(position);
        ViewHolder holder;

        // A new row is inflated only when there is no view to recycle; a recycled view carries its
        // ViewHolder in its tag.
        if ( view == null ) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_regions, parent, false);
            holder = createViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        if ( holder != null ) {
            // equals returns false when no region is selected, so in that case no row is marked as
            // registered.
            boolean isRegistered = region.id.equals( selectedRegionId );
            holder.titleText.setText(region.name);
            holder.gridLayout.setHasNewOrders(region.hasNewOrders);
            holder.gridLayout.setHasfree(region.hasFreeOrders());
            holder.gridLayout.setRegistered(isRegistered);

            // Example: orderCount 3 with 5 cars and 2 free orders shows "3/5:2". Without an
            // orderCount only cars and free orders are shown.
            if ( isRegistered && orderCount != null ) {
                // Если сейчас зарегистрированы на районе, то дополнительно отображаем orderCount
                holder.contentText.setText(String.format(Locale.getDefault(), "%d/%d:%d",
                        orderCount, region.cars, region.freeOrders));
            }else{
                holder.contentText.setText(String.format(Locale.getDefault(), "%d:%d",
                        region.cars, region.freeOrders));
            }

            // Установка размер шрифта для основного текста и текста подробностей района
            if ( textSizePx != null ) {
                // Sizes are applied in pixels, matching the value stored by initTextSize and
                // setTextSize.
                holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
                holder.contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
            }
        }

        return view;
    }

    public void setRegionCarCount( int regionId, int carCount ) {
        Region region = findRegionById(regionId);

        if ( region==null ) {
            // Если района с таким id нет в ленте - ничего не делаем
            return;
        }

        region.cars = carCount;
        notifyDataSetChanged();
    }

    public void setRegionFreeOrders( int regionId, int freeOrders ) {
        Region region = findRegionById(regionId);

        if ( region==null ) {
            // Если района с таким id нет в ленте - ничего не делаем
            return;
        }

        region.freeOrders = freeOrders;
        notifyDataSetChanged();
    }

    public void setRegions(List<Region> regions) {
        this.regions = regions;
        notifyDataSetChanged();
    }

    /**
     * Sets both counts with a single notifyDataSetChanged, whereas setRegionCarCount and
     * setRegionFreeOrders each trigger their own redraw.
     */
    public void updateRegionCounts( int regionId, int carCount, int freeOrders ) {
        Region region = findRegionById(regionId);

        if ( region==null ) {
            // Если района с таким id нет в ленте - ничего не делаем
            return;
        }

        region.cars = carCount;
        region.freeOrders = freeOrders;
        notifyDataSetChanged();
    }

    /**
     * Selecting with an order count makes that region's row show "orderCount/cars:free".
     */
    public void setSelection(int regionId, int orderCount) {
        selectedRegionId = regionId;
        this.orderCount = orderCount;
        notifyDataSetChanged();
    }

    public void setSelectedRegionId(Integer selectedRegionId) {
        // Leaves orderCount unchanged, so a region selected this way still shows the last count
        // passed to setSelection.
        this.selectedRegionId = selectedRegionId;
        notifyDataSetChanged();
    }

    // значение пересчитывается как dp
    public void setTextSize(float textSizePx) {
        // The value is treated as dp whatever the parameter name says; at a density of 2.0, 14
        // becomes 28 pixels. No redraw is requested, so rows pick up the new size only when they
        // are next bound.
        this.textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                textSizePx,
                context.getResources().getDisplayMetrics());
    }
}
