/*
 * Animates the bottom margin of the controls' bottom view from a start value to an end value, and
 * lays the view out again on each frame.
 */
package com.valrorio.meridian.maps;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class ControlsBottomMarginAnimation extends Animation {

    public final MapControls controls;
    public final int startMargin;
    public final int endMargin;

    public ControlsBottomMarginAnimation(MapControls controls, int startMargin, int endMargin) {
        this.controls = controls;
        this.startMargin = startMargin;
        this.endMargin = endMargin;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        // The cast needs the view's layout params to be RelativeLayout params, or a
        // ClassCastException is thrown.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) controls.mBottomControls.getLayoutParams();
        // The margin is a straight-line blend: start 0, end 100 and time 0.25 give 25, and the int
        // cast truncates, so time 0.999 gives 99.
        layoutParams.bottomMargin = (int) (startMargin + (endMargin - startMargin) * interpolatedTime);
        controls.mBottomControls.requestLayout();
    }

}
