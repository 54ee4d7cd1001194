package com.valrorio.meridian.locationsharing;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public final class BitmapLruCache extends LruCache<String, Bitmap> {

    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    /**
     * Bitmaps under 1024 bytes count as size 0, so maxSize must also be given in kilobytes.
     */
    @Override
    public int sizeOf(String key, Bitmap value) {
        // The cache size will be measured in kilobytes rather than number of items.
        return value.getByteCount() / 1024;
    }
}
