/*
 * Feeds a two-page pager, assigned orders and pre-orders, with one OrdersListFragment per page.
 * setPageOrders stores each page's list by position and pushes it to the page fragment if the
 * fragment manager already holds one; getItem passes the stored list to fragments created later.
 */
package app.orders;

import android.content.Context;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import su.zenlebex.client54_deliveio.R;

public class OrdersPagerAdapter extends FragmentPagerAdapter {

    Context context;
    FragmentManager fragmentManager;
    Map pageOrders = new HashMap();
    int containerId;

    public OrdersPagerAdapter(Context context, FragmentManager fm, int containerId) {
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
        this.fragmentManager = fm;
        this.containerId = containerId;
    }

    /**
     * Matches the tag format FragmentPagerAdapter uses for the fragments it adds, so containerId
     * must be the pager's view id for the lookup to succeed.
     */
    private static String switcherTag(int VpId, long Position) {
        return "android:switcher:" + VpId + ":" + Position;
    }


    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.assigned_orders);
            case 1:
                return context.getString(R.string.assigned_pre_orders);
            default:
                return context.getString(R.string.assigned_orders);
        }
    }

    @Override
    public OrdersListFragment getItem(int position) {
        OrdersListFragment f = OrdersListFragment.create();
        // A page not yet given orders gets null, which its adapter treats as an empty list.
        f.setOrders((List) pageOrders.get(position));
        return f;
    }

    public OrdersListFragment findPageFragment(int position) {
        final long itemId = getItemId(position);
        String tag = switcherTag(containerId, itemId);
        return (OrdersListFragment) fragmentManager.findFragmentByTag(tag);
    }

    public void setAssignedOrders(final List orders) {
        setPageOrders(orders, 0);
    }

    public void setPreOrders(List orders) {
        setPageOrders(orders, 1);
    }

    public void setPageOrders(List orders, int position) {
        pageOrders.put(position, orders);
        OrdersListFragment f = findPageFragment(position);
        if (f != null) {
            f.setOrders(orders);
        }
    }


}
