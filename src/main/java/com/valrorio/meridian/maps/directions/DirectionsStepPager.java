package com.valrorio.meridian.maps.directions;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of a route's steps in DirectionsControl's layout.
 */
public class DirectionsStepPager extends ViewPager {

    public DirectionsStepPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
