/*
 * Base for the panes of an order's details: it holds the order, the inflated root view and a
 * display mode read from the arguments, and subclasses redraw from them in bindViews. setOrder
 * swaps the order, tries to store it in the arguments, passes it on to child order panes and
 * rebinds.
 */
package app.order.details;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.List;

import su.zenlebex.client54_deliveio.foreground.BaseFragment;
import su.zenlebex.client54_deliveio.model.Order;

public abstract class OrderDetailsFragment extends BaseFragment {
    protected Order order;
    protected View rootView;
    protected int mode;

    public abstract void bindViews();

    /**
     * The text pane with the order's route; mode 0 adds the client and comment panes, 1 only the
     * client, 2 only the comment.
     */
    public static OrderDetailsFragment newInstance(Order order, int mode) {
        // Always builds a TextFragment, which adds the other panes as children according to mode.
        OrderDetailsFragment fragment = new TextFragment();
        Bundle b = new Bundle();
        b.putParcelable("order", order);
        b.putInt("mode", mode);
        fragment.setArguments(b);
        return fragment;
    }

    public void setOrder(Order order) {
        this.order = order;

        Bundle b = new Bundle();
        b.putParcelable("order", order);
        b.putInt("mode", this.mode);

        try {
            setArguments(b);
        } catch (IllegalStateException e) {
            // Arguments cannot be replaced once the fragment state is saved.
        }

        // Child panes, such as the ones TextFragment adds, receive the same order before this pane
        // rebinds.
        List<Fragment> frags = getChildFragmentManager().getFragments();
        for (Fragment frag : frags) {
            if (frag instanceof OrderDetailsFragment)
                ((OrderDetailsFragment) frag).setOrder(order);
        }

        bindViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so subclass code after its own super call sees the order; a
        // missing mode reads as 0.
        order = requireArguments().getParcelable("order");
        mode = requireArguments().getInt("mode");

        super.onCreate(savedInstanceState);
    }
}
