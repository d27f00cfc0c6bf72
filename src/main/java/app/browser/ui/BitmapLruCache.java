/*
 * An LruCache that weighs each bitmap in kilobytes when mode is 0, and otherwise counts every
 * entry as one.
 */
package app.browser.ui;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapLruCache extends LruCache {
    public final int mode;

    public BitmapLruCache(int i, int i2) {
        super(i);
        this.mode = i2;
    }

    @Override
    public final int sizeOf(Object obj, Object obj2) {
        return this.mode != 0 ? 1 : ((Bitmap) obj2).getByteCount() / 1024;
    }
}
