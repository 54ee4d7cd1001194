/*
 * On click, hides the route panel, removing it from layout, and records in the controls that the
 * panel is no longer visible.
 */
package com.valrorio.meridian.maps;

import android.view.View;

public class HideViewClickListener implements View.OnClickListener {
    public final MapControls controls;

    public HideViewClickListener(MapControls controls) {
        this.controls = controls;
    }

    @Override
    public void onClick(View view) {
        controls.mRoutePanel.setVisibility(View.GONE);
        controls.mRoutePanelVisible = false;
    }
}
