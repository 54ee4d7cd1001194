/*
 * Renders a map placemark into one cached bitmap: either a tinted circular backing with a glyph
 * icon and an optional regular-weight label below it, or, when no icon exists for the type, a bold
 * label on its own. The constructor and the setters build the text layouts and the icon drawable,
 * then updateBounds positions every part and sets the marker size and anchor. getBitmap paints
 * those parts onto a bitmap of that size and keeps it until it is recycled or invalidated. Each
 * setter calls invalidate(true) once a bitmap has been cached, so the next draw re-renders. The
 * Builder collects values, optionally from a Placemark, and fills in a default tint before
 * constructing.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.math.MathUtils;

import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.views.MeridianIconDrawable;

public class FlatPlacemarkMarker extends Marker
{
    /**
     * Runs once when the class loads; on API levels below 22 it turns on AppCompat's support for
     * vector drawables referenced from resources, before any marker loads its backing drawable.
     */
    static
    {
        // On Android 21 and below, switch the flag on if it is still off
        if (Build.VERSION.SDK_INT < 22 && !AppCompatDelegate.isCompatVectorFromResourcesEnabled())
        {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        }
    }

    /**
     * Shared by all instances and loaded from assets on the first construction only; later markers
     * reuse the same Typeface objects.
     */
    public static Typeface regularTypeface;
    public static Typeface boldTypeface;

    /**
     * Tinted by setTintColor; updateBounds sets its bounds only when an icon exists, because
     * getBitmap draws it only in that case.
     */
    public final Drawable backingDrawable;
    /**
     * Upper bound in pixels for a label's layout width; longer text wraps onto more lines.
     */
    public final float maxTextWidth;
    public final int textColor;
    public final int boldTextColor;
    public final int outlineColor;
    public final float fontSize;
    /**
     * A stroke of 2 × borderSize is drawn around the glyphs, and the bitmap gets a 2 × borderSize
     * margin on every side.
     */
    public final int borderSize;

    public MeridianIconDrawable iconDrawable;
    /**
     * The stroke and fill layouts of one style share a width, so they break lines identically and
     * the fill lies exactly over its outline.
     */
    public StaticLayout textStrokeLayout;
    public StaticLayout textFillLayout;
    public StaticLayout boldStrokeLayout;
    public StaticLayout boldFillLayout;
    /**
     * Where the label sits inside the marker before the border margin is added; null when no label
     * has a positive size.
     */
    public Rect labelBounds;
    public String iconType;
    public String text;
    public int tintColor;
    public Bitmap cachedBitmap;
    /**
     * Stays false while the constructor runs its setters, so updateBounds skips work until every
     * part exists.
     */
    public boolean laidOut;

    public FlatPlacemarkMarker(Context context, float x, float y, int tintColor, String iconType, String text, String name)
    {
        // Temporary anchor; updateBounds replaces it once all parts are built.
        super(x, y, 0.5f, 0.5f);
        setCollision(true);
        setName(name);

        if (regularTypeface == null)
        {
            regularTypeface = Typeface.createFromAsset(context.getAssets(), "OpenSans-SemiBold.ttf");
        }

        if (boldTypeface == null)
        {
            boldTypeface = Typeface.createFromAsset(context.getAssets(), "OpenSans-Bold.ttf");
        }

        // Initialize resources/styles that each marker will use
        textColor = ContextCompat.getColor(context, R.color.mr_placemark_text_tint);
        boldTextColor = ContextCompat.getColor(context, R.color.mr_placemark_label_text_tint);
        outlineColor = ContextCompat.getColor(context, R.color.mr_placemark_outline_tint);
        fontSize = context.getResources().getDimensionPixelSize(R.dimen.mr_placemark_font_size);
        borderSize = context.getResources().getDimensionPixelSize(R.dimen.mr_placemark_border_size);
        maxTextWidth = context.getResources().getDimensionPixelSize(R.dimen.mr_placemark_text_max_width);

        backingDrawable = ContextCompat.getDrawable(context, R.drawable.mr_marker_backing);
        // No bitmap is cached yet, so none of these setters invalidates; each one's call to
        // updateBounds also returns early until laidOut is set.
        setTintColor(tintColor);
        setText(text);
        setIconType(context, iconType);

        // Set flag to indicate that parts are ready, which enables computing the bounds
        laidOut = true;
        updateBounds();
    }

    @Override
    public Bitmap getBitmap()
    {
        Bitmap localCacheBitmap = cachedBitmap;
        // A new bitmap is rendered when nothing is cached or when the cached one has been
        // recycled.
        if (localCacheBitmap == null || cachedBitmap.isRecycled())
        {
            final int[] size = getSize();
            // Proceeds if either dimension is positive; if neither is, nothing is rendered and the
            // null cache is returned.
            if (size[0] > 0 || size[1] > 0)
            {
                try
                {
                    localCacheBitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
                }
                catch (Exception ignored)
                {
                    // The bitmap could not be created.
                    return null;
                }

                final Canvas canvas = new Canvas(localCacheBitmap);
                canvas.save();
                // Shifts all drawing into the 2 × borderSize margin that updateBounds added on
                // each side, so outlines at the edges are not clipped.
                canvas.translate(borderSize * 2, borderSize * 2);
                if (iconDrawable != null)
                {
                    // With an icon, the tinted backing goes down first, then the icon, then the
                    // regular label. The outline layout is drawn before the fill so the fill
                    // covers its inner half.
                    backingDrawable.draw(canvas);
                    iconDrawable.draw(canvas);

                    if (textFillLayout != null)
                    {
                        canvas.save();
                        canvas.translate(labelBounds.left, labelBounds.top);
                        textStrokeLayout.draw(canvas);
                        textFillLayout.draw(canvas);
                        canvas.restore();
                    }
                }
                else if (boldFillLayout != null)
                {
                    canvas.save();
                    canvas.translate(labelBounds.left, labelBounds.top);
                    boldStrokeLayout.draw(canvas);
                    boldFillLayout.draw(canvas);
                    canvas.restore();
                }
                canvas.restore();

                cachedBitmap = localCacheBitmap;
            }
        }
        return cachedBitmap;
    }

    public String getIconType()
    {
        return iconType;
    }

    public String getText()
    {
        return text;
    }

    public int getTintColor()
    {
        return tintColor;
    }

    public void setIconType(Context context, String iconType)
    {
        this.iconType = iconType;

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        textPaint.setColor(Color.WHITE);
        // Rasterize glyphs using 1200 px size
        textPaint.setTextSize(1200f);

        // An unknown type gives null, and the marker then shows the bold label alone.
        String unicodeValue = MeridianIconDrawable.TypeHandler.getStringForType(iconType);
        this.iconDrawable = (unicodeValue == null) ? null : new MeridianIconDrawable(context, textPaint, unicodeValue);

        // Having an icon or not changes which label style is measured, so the bounds are
        // recomputed every time.
        updateBounds();

        if (cachedBitmap != null)
        {
            invalidate(true);
        }
    }

    public void setText(String text)
    {
        this.text = text;

        // Purge text layouts - they will be set below once the required value is set
        textFillLayout = null;
        textStrokeLayout = null;
        boldFillLayout = null;

        if (!Strings.isNullOrEmpty(text))
        {
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            textPaint.setTextSize(fontSize);
            textPaint.setTypeface(regularTypeface);
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth(2f * borderSize);
            textPaint.setStrokeJoin(Paint.Join.ROUND);
            textPaint.setColor(outlineColor);

            // Measures the outlined text, rounds it up, and clamps it between the backing width
            // and maxTextWidth. Example: 37.2 px becomes 38, then 48 if the backing is 48 wide;
            // 350 px becomes 200 if the maximum is 200, so the text wraps.
            final int desiredTextWidth = (int) MathUtils.clamp((int) Math.ceil(textPaint.measureText(text)),
                    backingDrawable.getIntrinsicWidth(), maxTextWidth);

            // From API 23 a StaticLayout.Builder adds high-quality line breaking and full
            // hyphenation. The older constructor gets the same alignment, spacing (multiplier 1,
            // extra 0) and padding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                textStrokeLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, desiredTextWidth)
                        .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                        .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL)
                        .setAlignment(Layout.Alignment.ALIGN_CENTER)
                        .setLineSpacing(0.0f, 1.0f)
                        .setIncludePad(true)
                        .build();
            }
            else
            {
                textStrokeLayout = new StaticLayout(text, textPaint, desiredTextWidth, Layout.Alignment.ALIGN_CENTER,
                        1, 0, true);
            }

            // The fill paint reuses desiredTextWidth, taken from the stroke measurement, so both
            // layouts wrap at the same points.
            TextPaint textFillPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            textFillPaint.setTextSize(fontSize);
            textFillPaint.setTypeface(regularTypeface);
            textFillPaint.setStyle(Paint.Style.FILL);
            textFillPaint.setColor(textColor);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                textFillLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textFillPaint, desiredTextWidth)
                        .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                        .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL)
                        .setAlignment(Layout.Alignment.ALIGN_CENTER)
                        .setLineSpacing(0.0f, 1.0f)
                        .setIncludePad(true)
                        .build();
            }
            else
            {
                textFillLayout = new StaticLayout(text, textFillPaint, desiredTextWidth, Layout.Alignment.ALIGN_CENTER,
                        1, 0, true);
            }

            // Bold layouts are built as well and measured with the bold typeface, so a later
            // setIconType can switch styles without rebuilding the text.
            TextPaint boldTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            boldTextPaint.setTextSize(fontSize);
            boldTextPaint.setTypeface(boldTypeface);
            boldTextPaint.setStyle(Paint.Style.STROKE);
            boldTextPaint.setStrokeWidth(2f * borderSize);
            boldTextPaint.setStrokeJoin(Paint.Join.ROUND);
            boldTextPaint.setColor(outlineColor);

            final int desiredBoldTextWidth = (int) MathUtils.clamp((int) Math.ceil(boldTextPaint.measureText(text)),
                    backingDrawable.getIntrinsicWidth(), maxTextWidth);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                boldStrokeLayout = StaticLayout.Builder.obtain(text, 0, text.length(), boldTextPaint, desiredBoldTextWidth)
                        .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                        .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL)
                        .setAlignment(Layout.Alignment.ALIGN_CENTER)
                        .setLineSpacing(0.0f, 1.0f)
                        .setIncludePad(true)
                        .build();
            }
            else
            {
                boldStrokeLayout = new StaticLayout(text, boldTextPaint, desiredBoldTextWidth, Layout.Alignment.ALIGN_CENTER,
                        1, 0, true);
            }

            TextPaint boldTextFillPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            boldTextFillPaint.setTextSize(fontSize);
            boldTextFillPaint.setTypeface(boldTypeface);
            boldTextFillPaint.setStyle(Paint.Style.FILL);
            boldTextFillPaint.setColor(boldTextColor);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                boldFillLayout = StaticLayout.Builder.obtain(text, 0, text.length(), boldTextFillPaint, desiredBoldTextWidth)
                        .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                        .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL)
                        .setAlignment(Layout.Alignment.ALIGN_CENTER)
                        .setLineSpacing(0.0f, 1.0f)
                        .setIncludePad(true)
                        .build();
            }
            else
            {
                boldFillLayout = new StaticLayout(text, boldTextFillPaint, desiredBoldTextWidth, Layout.Alignment.ALIGN_CENTER,
                        1, 0, true);
            }
        }

        updateBounds();

        if (cachedBitmap != null)
        {
            invalidate(true);
        }
    }

    public void setTintColor(int color)
    {
        this.tintColor = color;
        // SRC_IN replaces the drawable's own colours with the tint but keeps its alpha, so only
        // the backing shape is coloured.
        backingDrawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        if (cachedBitmap != null)
        {
            invalidate(true);
        }
    }

    private void updateBounds()
    {
        // Do not compute bounds until the constructor has set up all parts
        if (!laidOut)
        {
            return;
        }

        int width = 0;
        int height = 0;
        final Rect bounds = new Rect();

        // An icon reserves the backing's intrinsic rectangle at the origin. Without one, bounds
        // stays empty and the label alone sets the size.
        if (iconDrawable != null)
        {
            bounds.union(0, 0, backingDrawable.getIntrinsicWidth(), backingDrawable.getIntrinsicHeight());
        }

        labelBounds = null;

        // The label style follows the icon: bold when the label stands alone, regular under an
        // icon.
        if (iconDrawable == null && boldFillLayout != null)
        {
            width = boldStrokeLayout.getWidth();
            height = boldStrokeLayout.getHeight();
        }
        else if (textFillLayout != null && textStrokeLayout != null)
        {
            width = textStrokeLayout.getWidth();
            height = textStrokeLayout.getHeight();
        }

        if (width > 0 && height > 0)
        {
            // The label is placed under whatever is already in bounds. Example: a 48×48 backing
            // and a 120×40 layout give labelBounds (0,48,120,88) and bounds (0,0,120,88). With an
            // empty bounds, union simply takes labelBounds.
            labelBounds = new Rect(0, bounds.bottom, width, bounds.bottom + height);
            bounds.union(labelBounds);
        }

        if (iconDrawable != null)
        {
            // Adjust the bounds for the backing of the placemark
            final Rect localBackingDrawableBounds = new Rect(0, 0, backingDrawable.getIntrinsicWidth(), backingDrawable.getIntrinsicHeight());
            if (bounds.width() > localBackingDrawableBounds.width())
            {
                // Centres the backing over a wider label. With the example above, (120 − 48) / 2 =
                // 36, so the backing spans 36 to 84.
                localBackingDrawableBounds.offset((int) ((bounds.width() - localBackingDrawableBounds.width()) / 2f), 0);
            }

            // Adjust the bounds for the icon that will be drawn on the placemark circle
            final Rect iconBounds = new Rect();
            final RectF iconBoundsF = new RectF();
            // A square the size of the backing's width. Inset 0.1875 of that width on each side (9
            // px for 48, leaving 30×30), it is shifted with the backing and becomes the area the
            // icon must fit in.
            final RectF backingDrawableBoundsF = new RectF(0, 0, backingDrawable.getIntrinsicWidth(), backingDrawable.getIntrinsicWidth());

            // Inset the icon area inside the backing drawable
            backingDrawableBoundsF.inset(backingDrawableBoundsF.width() * 0.1875f, backingDrawableBoundsF.width() * 0.1875f);
            backingDrawableBoundsF.offset(localBackingDrawableBounds.left, localBackingDrawableBounds.top);
            iconBoundsF.set(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());

            final Matrix matrix = new Matrix();
            // CENTER fit scales the icon's intrinsic rectangle to fit the inset square with its
            // aspect ratio kept, and centres it there. roundOut then gives the smallest integer
            // rectangle that encloses the result.
            matrix.setRectToRect(iconBoundsF, backingDrawableBoundsF, Matrix.ScaleToFit.CENTER);

            matrix.mapRect(iconBoundsF);
            iconBoundsF.roundOut(iconBounds);

            backingDrawable.setBounds(localBackingDrawableBounds);
            iconDrawable.setBounds(iconBounds);
        }

        if (iconDrawable != null && labelBounds != null)
        {
            // Only an icon with a label gets a vertical anchor below 0.5, computed from half the
            // backing height over the full height. Example: 1 − 24 / 88 ≈ 0.727.
            setAnchor(0.5f, 1.0f - (backingDrawable.getIntrinsicHeight() / 2f / bounds.height()));
        }
        else
        {
            setAnchor(0.5f, 0.5f);
        }

        // Adds 2 × borderSize on each side for the outlines. Example: bounds of 120×88 with a
        // border of 2 give a size of 128×96.
        setSize(bounds.width() + borderSize * 4, bounds.height() + borderSize * 4);
    }

    public static class Builder
    {
        //default values
        public float posX = 0f;
        public float posY = 0f;
        public Integer tintColor = null;
        public String iconType = null;
        public String text = null;
        public String name = null;
        public String title = null;

        public final Context context;

        public Builder(Context context)
        {
            this.context = context;
        }

        /**
         * Sets the properties for this Builder from a given {@link Placemark}.
         *
         * The resulting Marker built from {@link #build} will have specific properties of the given Placemark.
         * This includes X and Y position, tint color, icon type, text, and name.
         *
         * @param placemark The Placemark which will be used to set properties of this Builder.
         * @return the Builder used for this constructor
         */
        public Builder setPlacemark(Placemark placemark)
        {
            // A null placemark leaves every value set so far unchanged.
            if (placemark == null)
            {
                return this;
            }

            this.posX = placemark.getX();
            this.posY = placemark.getY();
            this.tintColor = placemark.getColor();
            this.iconType = placemark.getType();
            this.text = placemark.getName();

            // The name falls back to the placemark's type name when its own name is null or empty.
            this.name = Strings.isNullOrEmpty(text) ? placemark.getTypeName() : text;

            // Text for types starting with "label_" is upper-cased. This runs after name was set,
            // so name keeps the original case.
            if (!Strings.isNullOrEmpty(placemark.getType()) &&
                    placemark.getType().startsWith("label_") &&
                    text != null)
            {
                text = text.toUpperCase();
            }

            return this;
        }

        /**
         * Sets the type of the icon used in this Marker.
         * @param type the type of the icon used in this Marker
         * @return the Builder used for this constructor
         */
        public Builder setIconType(String type)
        {
            this.iconType = type;
            return this;
        }

        /**
         * Sets the position of the Marker in floorplan coordinates.
         * @param x the x position in floorplan coordinates
         * @param y the y position in floorplan coordinates
         * @return the Builder used for this constructor
         */
        public Builder setPosition(float x, float y)
        {
            this.posX = x;
            this.posY = y;
            return this;
        }

        /**
         * Sets the straight, un-formatted text displayed in the label.
         *
         * If this value is set to null and a valid iconType is set,
         * the Marker will render the icon without the label.
         *
         * @param text the straight, un-formatted text displayed in the label
         * @return the Builder used for this constructor
         */
        public Builder setText(String text)
        {
            this.text = text;
            return this;
        }

        /**
         * Sets the name for this Marker.
         * @param name the name for this Marker
         * @return the Builder used for this constructor
         */
        public Builder setName(String name)
        {
            this.name = name;
            return this;
        }

        /**
         * Sets the tint color of the marker backing
         * @param color the tint color of the marker backing
         * @return the Builder used for this constructor
         */
        public Builder setTintColor(int color)
        {
            this.tintColor = color;
            return this;
        }

        /**
         * Returns a {@link Marker} with the properties of this Builder.
         * @return the Marker with the properties of this Builder.
         */
        public FlatPlacemarkMarker build()
        {
            if (tintColor == null)
            {
                // With no tint set, the colour resource is used. The field is then left holding
                // it, so later builds reuse it.
                tintColor = ContextCompat.getColor(context, R.color.mr_placemark_tint);
            }
            return new FlatPlacemarkMarker(context, posX, posY, tintColor, iconType, text, name);
        }
    }
}
