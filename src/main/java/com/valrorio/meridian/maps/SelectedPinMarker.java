/*
 * Draws a pin marker that cannot be selected, as one cached bitmap. The bitmap holds a tinted
 * backing shape, an icon scaled into that shape, and an optional multi-line label below it, drawn
 * as an outline with a fill on top. The setters for tint, text and icon rebuild the matching
 * drawable or text layouts. setText and setIconType also recompute bounds, size and anchor through
 * updateBounds. Each setter calls invalidate(true) once a bitmap has been cached. Builder collects
 * options, can copy them from a Placemark, and supplies a default tint.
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
import androidx.core.content.res.ResourcesCompat;
import androidx.core.math.MathUtils;

import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.views.MeridianIconDrawable;

public class SelectedPinMarker
  extends Marker
{
  /**
   * Shared by all instances and loaded from assets by the first constructor call that finds it
   * unset.
   */
  public static Typeface labelTypeface;

  public final Drawable backingDrawable;

  public Drawable iconDrawable;

  public String iconType;

  /**
   * strokeLayout draws the outline and fillLayout the text over it; setText sets both or clears
   * both, and clears them when the text is null or empty.
   */
  public StaticLayout fillLayout;

  public StaticLayout strokeLayout;

  /**
   * Label area below the backing, before the border margin is added; null when there is no label.
   */
  public Rect textBounds;

  public String text;

  public int tintColor;

  public final int textColor;

  public final int outlineColor;

  public final float fontSize;

  public final int borderSize;

  public final float maxTextWidth;

  /**
   * Rendered marker that getBitmap reuses until it is null or recycled.
   */
  public Bitmap cachedBitmap;

  static {
    // one-time library setup on API levels below 22
    if (Build.VERSION.SDK_INT < 22 && !AppCompatDelegate.isCompatVectorFromResourcesEnabled()) {
      AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
  }

  public SelectedPinMarker(Context context, float x, float y, int tintColor,
                           String type, int iconId, String text,
                           String name)
  {
    // The last two arguments match the anchor that updateBounds would set for a marker without a
    // label.
    super(x, y, 0.5f, 0.05f);

    setWeight(Float.MAX_VALUE);
    setShowsCallout(false);
    setName(name);

    // Loaded once and then reused by every later marker.
    if (labelTypeface == null) {
      labelTypeface = Typeface.createFromAsset(context.getAssets(), "OpenSans-SemiBold.ttf");
    }

    textColor = ContextCompat.getColor(context, R.color.mr_placemark_text_tint);
    outlineColor = ContextCompat.getColor(context, R.color.mr_placemark_outline_tint);
    // The dimension values are read as whole pixel sizes.
    fontSize = context.getResources().getDimensionPixelSize(R.dimen.mr_placemark_pin_font_size);
    borderSize = context.getResources().getDimensionPixelSize(R.dimen.mr_placemark_border_size);
    maxTextWidth = context.getResources().getDimensionPixelSize(R.dimen.mr_placemark_pin_text_max_width);
    backingDrawable = ContextCompat.getDrawable(context, R.drawable.mr_pin_marker_backing);

    setTintColor(tintColor);
    setText(text);
    setIconType(context, type, iconId);
  }

  @Override
  public boolean canBeSelected()
  {
    return false;
  }

  @Override
  public Bitmap getBitmap()
  {
    if (cachedBitmap == null || cachedBitmap.isRecycled()) {
      int[] size = getSize();
      // The size comes from setSize in updateBounds: the content plus 2 * borderSize on every
      // side.
      Bitmap bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);

      canvas.save();
      // Shifts drawing by 2 * borderSize so content starts inside the same margin that setSize
      // adds on the right and bottom.
      canvas.translate(2 * borderSize, 2 * borderSize);
      backingDrawable.draw(canvas);
      iconDrawable.draw(canvas);

      // fillLayout and strokeLayout are set or cleared together, so checking one covers both.
      if (fillLayout != null) {
        canvas.save();
        canvas.translate(textBounds.left, textBounds.top);
        // The stroke goes first so the fill covers the glyphs and only the outline shows around
        // them.
        strokeLayout.draw(canvas);
        fillLayout.draw(canvas);
        canvas.restore();
      }

      canvas.restore();

      cachedBitmap = bitmap;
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

  public void setIconType(Context context, String type, int iconId)
  {
    iconType = type;

    TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    p.setColor(Color.WHITE);
    p.setTextSize(1200f);

    // A positive resource id takes priority over the type; without one the type's icon string is
    // used, falling back to the generic type's string when the type has none.
    if (iconId > 0) {
      iconDrawable = ResourcesCompat.getDrawable(context.getResources(), iconId, null);
    } else {
      String iconTypeStr = MeridianIconDrawable.TypeHandler.getStringForType(type);
      if (iconTypeStr == null) {
        iconTypeStr = MeridianIconDrawable.TypeHandler.getStringForType("generic");
      }
      iconDrawable = new MeridianIconDrawable(context, p, iconTypeStr);
    }

    // The icon is later fitted into the backing by updateBounds whatever its intrinsic size.
    updateBounds();

    if (cachedBitmap != null) {
      invalidate(true);
    }
  }

  public void setText(String text)
  {
    this.text = text;
    if (!Strings.isNullOrEmpty(text)) {
      TextPaint strokePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
      strokePaint.setTextSize(fontSize);
      strokePaint.setTypeface(labelTypeface);
      strokePaint.setStyle(Paint.Style.STROKE);
      strokePaint.setStrokeJoin(Paint.Join.ROUND);
      strokePaint.setStrokeWidth(2 * borderSize);
      strokePaint.setColor(outlineColor);
      // Width is measured with the stroke paint's size and typeface, then clamped between the
      // backing's width and maxTextWidth. For example, a 60 px backing and a 40 px word give a 60
      // px layout, while longer text wraps at maxTextWidth.
      int width = (int)Math.ceil(strokePaint.measureText(text));
      width = (int)MathUtils.clamp(
        width,
        backingDrawable.getIntrinsicWidth(),
        maxTextWidth);
      // API 23 and up use high-quality breaking and full hyphenation; older levels use the
      // constructor with the same alignment, spacing and padding.
      if(Build.VERSION.SDK_INT >= 23) {
        strokeLayout = StaticLayout.Builder.obtain(text, 0, text.length(), strokePaint, width)
          .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
          .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL)
          .setAlignment(Layout.Alignment.ALIGN_CENTER)
          .setLineSpacing(0, 1)
          .setIncludePad(true)
          .build();
      } else {
        strokeLayout = new StaticLayout(text, strokePaint, width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0f, true);
      }

      // The fill paint shares text, size, typeface and width with the stroke paint, so both
      // layouts wrap the same way.
      TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
      p.setTextSize(fontSize);
      p.setTypeface(labelTypeface);
      p.setStyle(Paint.Style.FILL);
      p.setColor(textColor);
      if (Build.VERSION.SDK_INT < 23) {
        fillLayout = new StaticLayout(text, p, width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0f, true);
      } else {
        fillLayout = StaticLayout.Builder.obtain(text, 0, text.length(), p, width)
          .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
          .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL)
          .setAlignment(Layout.Alignment.ALIGN_CENTER)
          .setLineSpacing(0, 1)
          .setIncludePad(true)
          .build();
      }
    } else {
      strokeLayout = null;
      fillLayout = null;
    }

    updateBounds();

    if (cachedBitmap != null) {
      invalidate(true);
    }
  }

  public void setTintColor(int tintColor)
  {
    this.tintColor = tintColor;
    // SRC_IN paints the tint color inside the drawable's own shape, replacing its original colors.
    backingDrawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

    if (cachedBitmap != null) {
      invalidate(true);
    }
  }

  /**
   * Lays out the backing, icon and label in one box and sizes the marker to it. It moves the
   * anchor's y so that the extra label height below the backing is taken into account.
   */
  private void updateBounds()
  {
    // Nothing can be placed until an icon exists, which is the case while setText runs inside the
    // constructor.
    if (iconDrawable == null) {
      return;
    }

    Rect totalBounds = new Rect(0, 0, backingDrawable.getIntrinsicWidth(), backingDrawable.getIntrinsicHeight());

    if (fillLayout != null) {
      // The label starts right below the backing and spans strokeLayout's width, which is at least
      // the backing width.
      textBounds = new Rect(0, totalBounds.bottom, strokeLayout.getWidth(), totalBounds.bottom + strokeLayout.getHeight());
      totalBounds.union(textBounds);
      // For example, a backing 100 px tall with a 40 px label gives a total height of 140 and an
      // anchor y of 40/140 + 0.05, about 0.336.
      setAnchor(0.5f, ((float) textBounds.height() / totalBounds.height()) + 0.05f);
    } else {
      textBounds = null;
    }

    Rect backingBounds = new Rect(0, 0, backingDrawable.getIntrinsicWidth(), backingDrawable.getIntrinsicHeight());

    if (totalBounds.width() > backingBounds.width()) {
      // A label wider than the backing centers the backing over it; e.g. a 160 px label and a 100
      // px backing shift the backing right by 30 px.
      backingBounds.offset((int)((totalBounds.width() - backingBounds.width()) / 2.0f), 0);
    }

    Rect iconBounds = new Rect();
    // The icon target is a square as wide as the backing, taken from its top and inset 18.75% on
    // each side; e.g. a 64 px backing leaves a 40 px square from 12 to 52.
    RectF dst = new RectF(0, 0, backingDrawable.getIntrinsicWidth(), backingDrawable.getIntrinsicWidth());
    dst.inset(dst.width() * 0.1875f, dst.width() * 0.1875f);
    dst.offset(backingBounds.left, 0);
    RectF src = new RectF(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());

    Matrix drawableMatrix = new Matrix();
    // CENTER keeps the icon's aspect ratio and centers it in the square; the mapped source rect,
    // rounded outward, becomes the icon bounds.
    drawableMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
    drawableMatrix.mapRect(src);
    src.roundOut(iconBounds);

    backingDrawable.setBounds(backingBounds);
    iconDrawable.setBounds(iconBounds);

    // Adds 2 * borderSize of margin on every side, matching the translate in getBitmap.
    setSize(
      totalBounds.width() + (4 * borderSize),
      totalBounds.height() + (4 * borderSize));
  }

  public static class Builder {
    public final Context context;
    public float positionX = 0;
    public float positionY = 0;
    public Integer tintColor = null;
    public String iconType = null;
    public int iconId = 0;
    public String text = null;
    public String name = null;
    public String label = null;

    public Builder(Context context)
    {
      this.context = context;
    }

    public SelectedPinMarker build()
    {
      // The default tint applies only when no color was set, so an explicit or placemark color
      // wins.
      if (tintColor == null) {
        tintColor = ContextCompat.getColor(context, R.color.mr_placemark_pin_tint);
      }
      return new SelectedPinMarker(context, positionX, positionY, tintColor, iconType, iconId, text, name);
    }

    public Builder setIconId(int id)
    {
      this.iconId = id;
      return this;
    }

    public Builder setIconType(String iconType)
    {
      this.iconType = iconType;
      return this;
    }

    public Builder setName(String name)
    {
      this.name = name;
      return this;
    }

    /**
     * Copies position, color, type and name from a placemark; a null placemark leaves the builder
     * unchanged.
     */
    public Builder setPlacemark(Placemark placemark)
    {
      if (placemark == null) {
        return this;
      }

      positionX = placemark.getX();
      positionY = placemark.getY();
      tintColor = placemark.getColor();
      iconType = placemark.getType();

      text = placemark.getName();
      // The marker name falls back to the placemark's type name when the placemark has no name of
      // its own.
      name = Strings.isNullOrEmpty(text) ? placemark.getTypeName() : text;

      // Types starting with label_ show their text in upper case; name was already set, so it
      // keeps the original case.
      if (!Strings.isNullOrEmpty(placemark.getType())
        && placemark.getType().startsWith("label_")
        && text != null)
      {
        text = text.toUpperCase();
      }

      return this;
    }

    public Builder setPosition(float x, float y)
    {
      positionX = x;
      positionY = y;
      return this;
    }

    public Builder setText(String text)
    {
      this.text = text;
      return this;
    }

    public Builder setTintColor(int tintColor)
    {
      this.tintColor = tintColor;
      return this;
    }
  }
}
