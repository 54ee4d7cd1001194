/*
 * Draws a single glyph string with the TextPaint it is given. The glyph's text bounds are measured
 * once at construction and give the intrinsic size. draw scales those bounds to fill the
 * drawable's bounds. TypeHandler maps placemark type names to the glyph to draw.
 */
package com.valrorio.meridian.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws the glyph of a placemark type with the given paint, scaled into the drawable's bounds.
 */
public class MeridianIconDrawable extends Drawable {

    /**
     * The glyph of each placemark type that has an icon.
     */
    public static class TypeHandler {
        /**
         * A type that is not a key here gets null from getStringForType, which callers take to
         * mean no icon.
         */
        public static final Map<String, String> GLYPHS = new HashMap<>();

        static {
            GLYPHS.put("generic", "i");
            GLYPHS.put("garden", "G");
            GLYPHS.put("stadium", "S");
            GLYPHS.put("entrance", "E");
            GLYPHS.put("exit", "X");
            GLYPHS.put("restaurant", "R");
            GLYPHS.put("restroom_men", "H");
            GLYPHS.put("restroom_women", "M");
            GLYPHS.put("restroom_ada", "A");
            GLYPHS.put("shop", "T");
        }

        /**
         * Null for a type without an icon.
         */
        public static String getStringForType(String type) {
            return type == null ? null : GLYPHS.get(type);
        }
    }

    public final TextPaint paint;
    public final String glyph;
    public final Rect glyphBounds = new Rect();

    public MeridianIconDrawable(Context context, TextPaint paint, String glyph) {
        this.paint = paint;
        this.glyph = glyph;
        // Measured once: a later change to the paint's text size or typeface does not update the
        // intrinsic size or the scale in draw.
        paint.getTextBounds(glyph, 0, glyph.length(), glyphBounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return glyphBounds.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return glyphBounds.height();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Either bounds being empty would give a zero width or height, and so a division by zero
        // or a zero scale below.
        if (glyphBounds.isEmpty() || bounds.isEmpty()) return;
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Width and height scale apart, so the glyph is stretched: glyph bounds of 20 by 30 in a
        // 40 by 30 drawable scale by 2 across and 1 down.
        canvas.scale(bounds.width() / (float) glyphBounds.width(), bounds.height() / (float) glyphBounds.height());
        // Text is drawn from its baseline, and the measured top is negative. With glyph bounds
        // left 1 and top -25, drawing at (-1, 25) puts the glyph's top-left corner at the origin.
        canvas.drawText(glyph, -glyphBounds.left, -glyphBounds.top, paint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the colour filter change the paint passed in, so any other user of the same
        // paint sees them too.
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always translucent, since only the glyph's pixels are painted and the rest of the bounds
        // stays clear.
        return PixelFormat.TRANSLUCENT;
    }
}
