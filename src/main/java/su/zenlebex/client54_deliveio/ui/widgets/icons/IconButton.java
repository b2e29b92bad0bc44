/*
 * Button that uses the icon font for its text, centres the glyph and gives itself default
 * horizontal padding. Each constructor applies the font first and then runs initView.
 */
package su.zenlebex.client54_deliveio.ui.widgets.icons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import su.zenlebex.client54_deliveio.R;

public class IconButton extends androidx.appcompat.widget.AppCompatButton {

    public IconButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        IconFonts.applyFont(this, getIconFont(), context);
        initView();
    }

    public IconButton(final Context context) {
        super(context);
        IconFonts.applyFont(this, getIconFont(), context);
        initView();
    }

    protected int dp(final int dp) {
        return (int) (dp * getDensity());
    }

    private void initView() {
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        // Default padding is applied only when no padding was set at all, so padding from XML or a
        // style is kept. The result is 10 dp on each side (for example 20 px at density 2) and
        // none above or below.
        if (getPaddingTop() == 0 && getPaddingBottom() == 0 && getPaddingStart() == 0 && getPaddingEnd() == 0) {
            int top = dp(0);
            int bottom = dp(0);
            int start = dp(10);
            int end = dp(10);
            setPadding(start, top, end, bottom);
        }

        // In the layout editor the bolt glyph is shown so the button is not blank in previews.
        if (isInEditMode()) {
            setBoltIcon();
        }
    }

    public void setBoltIcon() {
        setText(getContext().getString(R.string.icon_fa_bolt));
    }

    protected float getDensity() {
        return getContext().getResources().getDisplayMetrics().density;
    }

    public int getIconFont() {
        return IconFonts.fontId;
    }
}
