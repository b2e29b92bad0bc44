/*
 * Supplies only its loading layout to the base order fragment and adds no behaviour of its own.
 */
package app.order2;

import su.zenlebex.client54_deliveio.R;

import app.orders.OrderBaseFragment;

public class OrderLoadingFragment extends OrderBaseFragment
{
    @Override
    public int getLayoutId()
    {
        return R.layout.fragment_order_loading;
    }
}
