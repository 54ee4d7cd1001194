package com.valrorio.meridian.maps;

import android.view.View;

public class AccessibilityButtonClickListener2 implements View.OnClickListener {
    public final MapControls controls;

    public AccessibilityButtonClickListener2(MapControls controls) { this.controls = controls; }

    @Override
    public void onClick(View view) {
        // Forwards only when a listener is set; otherwise nothing happens.
        if(controls.mListener != null) {
            controls.mListener.onAccessibilityButtonClick();
        }
    }
}
