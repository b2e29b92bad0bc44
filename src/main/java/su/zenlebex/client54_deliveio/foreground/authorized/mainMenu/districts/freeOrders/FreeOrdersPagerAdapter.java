/*
 * Supplies the two free-order pages, a list and a map, to the ViewPager2 and keeps them supplied
 * with the latest orders. Each page is built by reflection from its class and given the current
 * list at creation. setOrders updates the stored list and pushes it to every page that already
 * exists. The tab labels follow the same positions.
 */
package su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.districts.freeOrders;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

import app.util2.LogUtils;

import su.zenlebex.client54_deliveio.R;

class FreeOrdersPagerAdapter extends FragmentStateAdapter {
    /**
     * The order here fixes each page's position: 0 for the list and 1 for the map. It must match
     * the switch in getTabConfigurator.
     */
    private static final List fragmentClasses = new ArrayList() {{
        add(FreeOrdersListFragment.class);
        add(FreeOrdersMapFragment.class);
    }};

    List orders;
    FragmentManager fragmentManager;

    public FreeOrdersPagerAdapter(@NonNull Fragment fragment) {
        super(fragment);
        // Pages are child fragments of the host, so this manager is where setOrders looks them up.
        fragmentManager = fragment.getChildFragmentManager();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        try {
            Class clazz = (Class)fragmentClasses.get(position);
            // Needs an accessible no-argument constructor. If instantiation fails, the exception
            // is logged and null is returned.
            FreeOrdersBaseFragment result = (FreeOrdersBaseFragment)clazz.newInstance();
            result.updateOrders(orders);
            return result;
        } catch (IllegalAccessException | InstantiationException e) {
            LogUtils.logException("ViewPagerFragmentStateAdapter", e);
            return null;
        }
    }

    public TabLayoutMediator.TabConfigurationStrategy getTabConfigurator() {
        return new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                switch (position) {
                    case 0:
                        tab.setText(R.string.list);
                        break;
                    case 1:
                        tab.setText(R.string.map);
                        break;
                }
            }
        };
    }

    public void setOrders(List orders) {
        this.orders = orders;
        for (int i = 0; i < getItemCount(); ++i) {
            // Pages created by this adapter are tagged "f" followed by their item id
            Fragment fragment = fragmentManager.findFragmentByTag("f" + getItemId(i));
            // Pages not yet created are skipped; they get the list later through createFragment.
            if (fragment != null) {
                FreeOrdersBaseFragment _fragment = (FreeOrdersBaseFragment)fragment;
                _fragment.updateOrders(orders);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return fragmentClasses.size();
    }
}
