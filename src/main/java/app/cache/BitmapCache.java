/*
 * Contract for a string-keyed bitmap store that reports its current size and its size limit.
 */
package app.cache;

import android.graphics.Bitmap;

public interface BitmapCache {

    public abstract void put(String key, Bitmap bitmap);

    public abstract Bitmap get(String key);

    public abstract int size();

    public abstract int maxSize();
}
