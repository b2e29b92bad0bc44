/*
 * Contract for a transformation that turns one bitmap into another and identifies itself by a
 * string key.
 */
package app.cache;

import android.graphics.Bitmap;

public interface BitmapProcessor {

    public abstract String key();

    public abstract Bitmap process(Bitmap input);
}
