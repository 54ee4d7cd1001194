/*
 * Each click switches the route view between overview and resume, telling the listener, setting
 * the route state and changing the button label.
 */
package com.valrorio.meridian.maps;

import android.view.View;

import com.valrorio.meridian.R;

public class RouteToggleClickListener implements View.OnClickListener {
    public final MapControls controls;

    public RouteToggleClickListener(MapControls controls) {
        this.controls = controls;
    }

    @Override
    public void onClick(View view) {
        // When the flag is set, the click counts as an overview click, the route state goes false
        // and the label becomes the resume string; the other branch does the opposite.
        if (controls.mOverviewShown) {
            if (controls.mListener != null) {
                controls.mListener.onRouteOverviewButtonClick();
            }
            controls.setRouteState(false, true);
            controls.mRouteToggle.setText(R.string.mr_show_resume);
        } else {
            if (controls.mListener != null) {
                controls.mListener.onRouteResumeButtonClick();
            }
            controls.setRouteState(true, true);
            controls.mRouteToggle.setText(R.string.mr_show_overview);
        }
        // The flag flips after either branch, so successive taps alternate.
        controls.mOverviewShown = !controls.mOverviewShown;

    }
}
