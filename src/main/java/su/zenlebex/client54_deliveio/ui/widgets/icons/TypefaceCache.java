/*
 * Caches loaded fonts by resource id, so a font resource is normally read once per process.
 */
package su.zenlebex.client54_deliveio.ui.widgets.icons;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import java.util.Hashtable;

public abstract class TypefaceCache {
    private static final Hashtable cache = new Hashtable();

    public static Typeface getTypeface(final int id, final Context context) {
        // The int id is boxed to an Integer key, so lookups match by value.
        Typeface tf = (Typeface) cache.get(id);
        if (tf == null) {
            try {
                tf = ResourcesCompat.getFont(context, id);
            } catch (final Exception e) {
                // Failures are not cached, so a later call tries the load again.
                return null;
            }
            cache.put(id, tf);
        }
        return tf;
    }
}
