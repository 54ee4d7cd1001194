/*
 * A flat image button for map controls with a white background and zero padding, which loads its
 * icon from a drawable resource. When selected it switches to a highlighted background and a white
 * icon tint, and when deselected it goes back to the white background and a grey tint.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import com.valrorio.meridian.R;

@SuppressWarnings( "unused" )
public class MapButton extends AppCompatImageButton {
	public final int defaultIconTint;

	public MapButton(Context context, @DrawableRes int iconResource) {
		this(context, null);

		setIconResource(iconResource);
		setPadding(0, 0, 0, 0);
	}

	public MapButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		defaultIconTint = Color.argb(255, 120, 120, 120);
		setBackgroundResource(R.drawable.mr_map_controls_bg_white);
		// Setting a background resource can apply that drawable's own padding, so padding is
		// zeroed again after it. Every other method that changes the background or image does the
		// same.
		setPadding(0, 0, 0, 0);
	}

	public void setIconResource(@DrawableRes int resource) {
		Drawable img;

		if (resource > 0) {
			img = ContextCompat.getDrawable(getContext(), resource);
		} else {
			// clear the icon
			img = null;
		}
		
		setImageDrawable(img);
		setPadding(0, 0, 0, 0);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);

		int tint = selected ? Color.WHITE: defaultIconTint;

		// SRC_ATOP tints only the icon's opaque pixels and keeps its transparent areas unchanged.
		getDrawable().setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_ATOP));
		setBackgroundResource(selected ? R.drawable.mr_map_controls_bg_highlighted : R.drawable.mr_map_controls_bg_white);
		setPadding(0, 0, 0, 0);
	}
}
