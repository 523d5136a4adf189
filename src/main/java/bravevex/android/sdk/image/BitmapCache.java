/*
 * Keeps decoded bitmaps in an LruCache keyed by string, charging each entry its allocated byte
 * count so that maxSize acts as a byte budget; a null bitmap costs zero.
 */
package bravevex.android.sdk.image;

import android.graphics.Bitmap;
import android.support.v4.graphics.BitmapCompat;

import bravevex.android.sdk.cache.LruCache;

/**
 * 图片缓存
 *
 */
public class BitmapCache extends LruCache<String, Bitmap> {

    public BitmapCache(long maxSize) {
        super(maxSize);
    }

    @Override
    protected long sizeOf(String key, Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        }
        return BitmapCompat.getAllocationByteCount(bitmap);
    }

}
