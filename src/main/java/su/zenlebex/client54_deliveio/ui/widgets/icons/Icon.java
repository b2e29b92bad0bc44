/*
 * TextView that renders glyphs from the icon font named by IconFonts.fontId, which both
 * constructors apply. scale converts dp to pixels using the display density and truncates the
 * result, so 5 dp at density 1.5 gives 7.
 */
package su.zenlebex.client54_deliveio.ui.widgets.icons;

import android.content.Context;
import android.util.AttributeSet;

public class Icon extends androidx.appcompat.widget.AppCompatTextView {

    public Icon(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        IconFonts.applyFont(this, getIconFont(), context);
    }

    public Icon(final Context context) {
        super(context);
        IconFonts.applyFont(this, getIconFont(), context);
    }

    public float getDensity() {
        return getContext().getResources().getDisplayMetrics().density;
    }

    public int getIconFont() {
        return IconFonts.fontId;
    }

    public int scale(final int dp) {
        return (int) (dp * getDensity());
    }
}
