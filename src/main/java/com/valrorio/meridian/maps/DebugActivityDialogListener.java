/*
 * Handles a tap on the debug-activity choice of a popup dialog. It tells the map view a debug
 * option was chosen, then opens the debug activity, passing the map view's editor key as an extra
 * when one is set.
 */
package com.valrorio.meridian.maps;

import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;

import com.valrorio.meridian.R;
import com.valrorio.meridian.internal.debug.DebugActivity;

/**
 * Specifies the action to take when the debug activity option is selected from the popup dialog.
 */
public class DebugActivityDialogListener implements android.content.DialogInterface.OnClickListener {
    public final MapView mapView;
    
    public DebugActivityDialogListener( @NonNull MapView mapView ) {
        this.mapView = mapView;
    }
    
    @Override
    public void onClick( DialogInterface dialog, int which ) {
        MapView.onDebugOptionSelected(this.mapView);
        // If no layout inflater service is available, the method returns after the debug-option
        // notice, so no activity opens.
        final LayoutInflater inflater = (LayoutInflater) this.mapView.getContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        if(inflater == null) {
            return;
        }
        // The view is inflated only to get a context for building and starting the intent, and it
        // is never attached anywhere.
        final View view = inflater.inflate(R.layout.mr_debug_activity, null);
        final Intent intent = new Intent();
        if(MapView.getEditorKey(this.mapView) != null) {
            intent.putExtra("EDITOR_KEY_EXTRA", MapView.getEditorKey(this.mapView));
        }
        intent.setClass(view.getContext(), DebugActivity.class);
        view.getContext().startActivity(intent);
    }
}
