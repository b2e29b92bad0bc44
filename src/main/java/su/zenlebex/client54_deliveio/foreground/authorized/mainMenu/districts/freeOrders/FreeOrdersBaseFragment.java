/*
 * Common parent for the free-order pages, each of which must accept a replacement list of orders.
 */
package su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.districts.freeOrders;

import java.util.List;

import su.zenlebex.client54_deliveio.foreground.BaseFragment;

abstract class FreeOrdersBaseFragment extends BaseFragment {
    abstract public void updateOrders(List orders);
}
