/*
 * On a click, shows the directions dialog when MapControls asks for it, or else forwards the click
 * to the controls listener; with neither, the click does nothing.
 */
package com.valrorio.meridian.maps;

import android.view.View;

public class DirectionsButtonClickListener implements android.view.View.OnClickListener {
    public final MapControls controls;

    public DirectionsButtonClickListener(MapControls controls) {
        this.controls = controls;
    }

    @Override
    public void onClick(View button) {
        if (MapControls.shouldShowDirectionsDialog(controls)) {
            MapControls.getDirectionsDialog(controls).show();
        } else if (MapControls.getControlsListener(controls) != null) {
            MapControls.getControlsListener(controls).onDirectionsButtonClick();
        }
    }
}
