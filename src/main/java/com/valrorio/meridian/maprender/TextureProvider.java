/*
 * Base for objects that supply a bitmap texture plus optional overlay geometry and colors, each
 * tagged with a sequential id. Subclasses implement getBitmap and may override the overlay
 * getters; the Interface-suffixed methods forward to them, and getNativeBitmap records the
 * bitmap's size as it returns it.
 */
package com.valrorio.meridian.maprender;

import android.graphics.Bitmap;

import androidx.core.content.ContextCompat;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.R;

public abstract class TextureProvider {
    public final long textureId;
    public final int[] size = {0, 0};

    public class OverlayType {
        public static final short NONE = 0;
        public static final short OUTLINE_WITH_FILL = 1;
        public static final short OUTLINE = 2;
        public static final short FILL = 3;
        public static final short OPEN_PATH = 4;
    }

    /**
     * Shared counter: each constructor call takes its value and increments it, so ids run 0, 1, 2
     * in construction order.
     */
    public static long nextId = 0;

    public TextureProvider() {
        textureId = nextId++;
    }

    /**
     * True only for the three closed shapes; NONE and OPEN_PATH give false.
     */
    public static boolean overlayClosed(int type) {
        return type == OverlayType.OUTLINE_WITH_FILL || type == OverlayType.OUTLINE || type == OverlayType.FILL;
    }

    public final long getId() {
        return textureId;
    }

    public abstract Bitmap getBitmap();

    @SuppressWarnings("SuspiciousNameCombination")
    public final Bitmap getNativeBitmap() {
        Bitmap bmp = getBitmap();
        if (bmp == null) {
            return null;
        }
        setSize(bmp.getWidth(), bmp.getHeight());
        return bmp;
    }

    public int getOverlayTypeInterface() {
        return getOverlayType();
    }

    public int getOverlayType() {
        return OverlayType.NONE;
    }

    public float[] getOverlayPointsInterface() {
        return getOverlayPoints();
    }

    public float[] getOverlayPoints() {
        return null;
    }

    public float getOverlayWidthInterface() {
        return getOverlayWidth();
    }

    public float getOverlayWidth() {
        return 5.0f;
    }

    public int getOverlayColorInterface() {
        return getOverlayColor();
    }

    public int getOverlayColor() {
        // Keeps the tint's RGB but forces full alpha, while the fill below uses alpha 0x33: tint
        // 0x80123456 gives 0xFF123456 here and 0x33123456 for the fill.
        return 0xFF000000 | (0x00FFFFFF & ContextCompat.getColor(Meridian.getShared().context, R.color.mr_placemark_tint));
    }

    public int getOverlayFillColorInterface() {
        return getOverlayFillColor();
    }

    public int getOverlayFillColor() {
        return 0x33000000 | (0x00FFFFFF & ContextCompat.getColor(Meridian.getShared().context, R.color.mr_placemark_tint));
    }

    /**
     * Returns the live array, so callers see later setSize updates.
     */
    public int[] getSize() {
        return size;
    }

    public void setSize(int w, int h) {
        size[0] = w;
        size[1] = h;
    }
}
