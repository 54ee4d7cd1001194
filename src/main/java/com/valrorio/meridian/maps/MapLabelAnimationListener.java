/*
 * Reacts to the end and repeat of a map-controls animation, and changes views only when it was
 * built for hiding, that is with visible set to false.
 */
package com.valrorio.meridian.maps;

import android.view.View;
import android.view.animation.Animation;

import com.valrorio.meridian.internal.util.Strings;

public class MapLabelAnimationListener implements Animation.AnimationListener {
    public final MapControls controls;
    public final boolean visible;

    public MapLabelAnimationListener(MapControls controls, boolean visible) {
        this.controls = controls;
        this.visible = visible;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // After hiding, the map label is shown again only if the hide-label option is off and the
        // label text is non-empty; otherwise it stays gone.
        if (!visible) {
            controls.mMapLabelView.setVisibility(
                    controls.mMapOptions.HIDE_MAP_LABEL ||
                            Strings.isNullOrEmpty(controls.mMapLabelText.getText()) ?
                            View.GONE :
                            View.VISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // On each repeat of a hiding animation, the bottom controls leave the layout and their
        // directions button is disabled.
        if (!visible) {
            controls.mBottomControls.setVisibility(View.GONE);
            controls.mBottomControls.setDirectionsButtonEnabled(false);
        }
    }
}
