/*
 * Dialog button handler that opens the device's system settings screen, starting the activity from
 * the map view's context.
 */
package com.valrorio.meridian.maps;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

public class OpenSettingsClickListener implements DialogInterface.OnClickListener {
    public final MapView mapView;

    public OpenSettingsClickListener(MapView mapView) { this.mapView = mapView; }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        mapView.getContext().startActivity(new Intent(Settings.ACTION_SETTINGS));
    }
}
