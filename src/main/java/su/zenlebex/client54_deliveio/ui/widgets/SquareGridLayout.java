/*
 * LinearLayout tile whose height is derived from its width and which exposes three custom drawable
 * states (registered, hasfree and hasneworders) for state-list resources to react to. Each setter
 * stores its flag and refreshes the drawable state only when the value changes.
 * onCreateDrawableState then merges in every flag that is set.
 */
package su.zenlebex.client54_deliveio.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import su.zenlebex.client54_deliveio.R;

public class SquareGridLayout extends LinearLayout {
    private static final int[] REGISTERED_STATE_SET = {R.attr.state_registered};
    private static final int[] HAS_FREE_STATE_SET = {R.attr.state_hasfree};
    private static final int[] HAS_NEW_ORDERS_STATE_SET = {R.attr.state_hasneworders};
    private boolean registered, hasFree, hasNewOrders;

    public SquareGridLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int[] onCreateDrawableState(final int extraSpace) {
        // Three extra slots cover the case where all three flags are set at once.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 3);
        if (registered) {
            mergeDrawableStates(drawableState, REGISTERED_STATE_SET);
        }
        if (hasFree) {
            mergeDrawableStates(drawableState, HAS_FREE_STATE_SET);
        }
        if (hasNewOrders) {
            mergeDrawableStates(drawableState, HAS_NEW_ORDERS_STATE_SET);
        }
        return drawableState;
    }

    // Height is kept at 80% of the width.
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The parent pass runs first so that getMeasuredWidth holds the final width; only the
        // height is then replaced. For example, a width of 333 gives 266.4, which intValue
        // truncates to 266.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Double ratio = 0.8;

        Double width = getMeasuredWidth() * ratio;
        setMeasuredDimension(getMeasuredWidth(), width.intValue());
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        Double ratio = 0.8;
        // The height handed to the parent is recomputed from the new width rather than taken from
        // h, and a further layout pass is requested after the size change.
        super.onSizeChanged(w, Double.valueOf(w * ratio).intValue(), oldw, oldh);
        requestLayout();
    }

    public void setHasNewOrders(final boolean hasNewOrders) {
        if (this.hasNewOrders != hasNewOrders) {
            this.hasNewOrders = hasNewOrders;
            refreshDrawableState();
        }
    }

    public void setHasfree(final boolean hasFree) {
        if (this.hasFree != hasFree) {
            this.hasFree = hasFree;
            refreshDrawableState();
        }
    }

    public void setRegistered(final boolean registered) {
        if (this.registered != registered) {
            this.registered = registered;
            refreshDrawableState();
        }
    }
}
