/*
 * Handles a tap on the debug-mode choice of a popup dialog. It tells the map view a debug option
 * was chosen, then shows a cancelable info dialog whose title and message come from string
 * resources.
 */
package com.valrorio.meridian.maps;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.annotation.NonNull;

import com.valrorio.meridian.R;

/**
 * Specifies the action to take when the debug mode option is selected from the popup dialog.
 */
public class DebugModeDialogListener implements android.content.DialogInterface.OnClickListener {
    public final MapView mapView;
    
    public DebugModeDialogListener( @NonNull MapView mapView ) {
        this.mapView = mapView;
    }
    
    @Override
    public void onClick( DialogInterface dialog, int which ) {
        MapView.onDebugOptionSelected(this.mapView);
        final AlertDialog infoDialog = new AlertDialog.Builder(this.mapView.getContext()).setCancelable(true).setTitle(this.mapView.getResources().getString(R.string.mr_debug_mode_popup_title)).setMessage(this.mapView.getResources().getString(R.string.mr_debug_mode_explanation)).setPositiveButton("Ok", null).create();
        // A touch outside the dialog also dismisses it, and the Ok button has no listener, so it
        // only closes the dialog.
        infoDialog.setCanceledOnTouchOutside(true);
        infoDialog.show();
    }
}
