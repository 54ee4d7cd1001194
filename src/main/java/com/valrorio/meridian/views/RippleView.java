package com.valrorio.meridian.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A row that ripples when touched: the theme's selectable-item ripple is drawn over its content,
 * so that a background colour set on the row stays.
 */
public class RippleView extends FrameLayout {

    public RippleView(Context context) {
        this(context, null);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(new int[] {android.R.attr.selectableItemBackground});
        setForeground(attributes.getDrawable(0));
        attributes.recycle();
    }
}
