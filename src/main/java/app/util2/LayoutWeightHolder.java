/*
 * Reads and changes the layout weight of a view inside a LinearLayout, with the layout params type
 * checked once at construction.
 */
package app.util2;

import android.view.View;
import android.widget.LinearLayout;

public class LayoutWeightHolder {
    private View view;

    public LayoutWeightHolder(View view) {
        if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            this.view = view;
        } else {
            throw new IllegalArgumentException("The view should have LinearLayout as parent");
        }
    }

    public float getWeight() {
        return ((LinearLayout.LayoutParams) view.getLayoutParams()).weight;
    }

    public void setWeight(float weight) {
        ((LinearLayout.LayoutParams) view.getLayoutParams()).weight = weight;
        // Changing the field alone is not noticed, so the parent is asked to lay out again.
        view.getParent().requestLayout();
    }
}
