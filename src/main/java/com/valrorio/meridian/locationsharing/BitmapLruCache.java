package com.valrorio.meridian.locationsharing;

import android.graphics.Bitmap;

public final class BitmapLruCache extends b.d.e_2<String, Bitmap> {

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
