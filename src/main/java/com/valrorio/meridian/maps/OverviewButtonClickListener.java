/*
 * Forwards overview-button taps on the map controls to the controls' listener, and does nothing
 * while no listener is set.
 */
package com.valrorio.meridian.maps;

import android.view.View;

public class OverviewButtonClickListener implements View.OnClickListener {
    public final MapControls controls;

    public OverviewButtonClickListener(MapControls controls) {
        this.controls = controls;
    }

    @Override
    public void onClick(View view) {
        if (controls.mListener != null) {
            controls.mListener.onOverviewMapButtonClick();
        }
    }
}
