/*
 * LinearLayout that adds a state_active drawable state when marked active, so state-list
 * backgrounds or colours can style an active order row.
 */
package su.zenlebex.client54_deliveio.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import su.zenlebex.client54_deliveio.R;

public class OrderItemLayout extends LinearLayout {
    private static final int[] ACTIVE_STATE_SET = {R.attr.state_active};
    private boolean active;

    public OrderItemLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int[] onCreateDrawableState(final int extraSpace) {
        // Two extra slots are reserved above what the caller asks for; the single active state
        // needs one of them.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        if (active) {
            mergeDrawableStates(drawableState, ACTIVE_STATE_SET);
        }
        return drawableState;
    }

    public void setActive(boolean active) {
        // Refreshes the drawable state only on an actual change.
        if (this.active != active) {
            this.active = active;
            refreshDrawableState();
        }
    }
}
