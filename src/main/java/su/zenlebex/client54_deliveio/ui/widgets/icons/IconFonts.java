/*
 * Holds the shared icon font resource id and applies that font to text views through
 * TypefaceCache.
 */
package su.zenlebex.client54_deliveio.ui.widgets.icons;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import su.zenlebex.client54_deliveio.R;

public abstract class IconFonts {

    /**
     * Public and mutable. Icon and IconButton read it in their constructors, so a change affects
     * only views created afterwards.
     */
    public static int fontId = R.font.fontawesome;

    public static void applyFont(final TextView context, final int fontId, final Context c) {
        // An id of 0, or a font that cannot be loaded, leaves the view's current typeface
        // unchanged.
        if (fontId != 0) {
            Typeface iconFont = TypefaceCache.getTypeface(fontId, c);
            if (iconFont != null) {
                context.setTypeface(iconFont);
            }
        }
    }

}
