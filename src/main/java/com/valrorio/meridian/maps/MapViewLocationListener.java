/*
 * Handles the "find my location" request for a map view. On success it moves the map to the fix if
 * the fix belongs to the same parent map, and it always stops the location button spinner. On
 * error it stops the spinner and, unless the activity is closing, explains the failure in a
 * dialog. The dialog offers a Bluetooth settings shortcut when Bluetooth is off.
 */
package com.valrorio.meridian.maps;

import android.app.Activity;
import android.app.AlertDialog;

import com.valrorio.meridian.R;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.location.LocationRequest;
import com.valrorio.meridian.location.MeridianLocation;

public class MapViewLocationListener implements LocationRequest.LocationRequestListener {
    public final MapView mapView;

    public MapViewLocationListener(MapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public void onError(LocationRequest.ErrorType error) {
        MapView.getMapControls(this.mapView).locationButtonSpinner(false);
        // The map view's context must be an Activity for this cast. The dialog is skipped while
        // that activity is finishing.
        if (!((Activity) this.mapView.getContext()).isFinishing()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.mapView.getContext())
                    .setTitle(this.mapView.getResources().getString(R.string.mr_location_no_location_dialog_title))
                    .setPositiveButton(android.R.string.yes, null);
            String dialogMessage;
            // The generic text is used when BLE is absent, permission is missing, or Bluetooth is
            // already on. Only a BLE-capable, permitted device with Bluetooth off gets the
            // Bluetooth text and the settings button.
            if (!Dev.hasBLE(this.mapView.getContext()) || !Dev.hasBLEPermission(this.mapView.getContext()) || Dev.isBluetoothEnabled(this.mapView.getContext())) {
                dialogMessage = this.mapView.getResources().getString(R.string.mr_location_no_location_dialog_text_generic);
            } else {
                dialogMessage = this.mapView.getResources().getString(R.string.mr_location_no_location_dialog_text_bluetooth);
                dialogBuilder.setNegativeButton(R.string.mr_location_goto_settings, new BluetoothSettingsClickListener(this));
            }
            AlertDialog dialog = dialogBuilder
                    .setMessage(dialogMessage)
                    .create();
            dialog.show();
            // AlertDialog buttons exist only after show(), so the accent color can only be applied
            // here.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(MapView.getOptions(this.mapView).ACCENT_COLOR);
        }
    }

    @Override
    public void onResult(MeridianLocation location) {
        // A fix is applied only when the map view has a map key and both keys share a parent;
        // otherwise the fix is ignored, but the spinner below still stops.
        if (MapView.getMapKey(this.mapView) != null && location.getMapKey().getParent().equals(MapView.getMapKey(this.mapView).getParent())) {
            this.mapView.updateForLocation(location);
        }
        MapView.getMapControls(this.mapView).locationButtonSpinner(false);
    }
}
