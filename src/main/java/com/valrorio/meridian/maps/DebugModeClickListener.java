/*
 * Opens the debug-mode popup when its button is clicked. The popup uses the controls' context and
 * string resources. Its negative button exits debug mode and its positive button sends a report.
 * Both button handlers receive this listener, so they can reach the same controls.
 */
package com.valrorio.meridian.maps;

import android.app.AlertDialog;
import android.view.View;

import com.valrorio.meridian.R;

public class DebugModeClickListener implements android.view.View.OnClickListener {
    public final MapControls controls;

    public DebugModeClickListener(MapControls controls) {
        this.controls = controls;
    }

    @Override
    public void onClick(View button) {
        AlertDialog dialog = new AlertDialog.Builder(controls.getContext())
                .setCancelable(true)
                .setTitle(controls.getResources().getString(R.string.mr_debug_mode_popup_title))
                .setMessage(controls.getResources().getString(R.string.mr_debug_mode_explanation))
                .setNegativeButton(controls.getResources().getString(R.string.mr_debug_mode_exit), new ExitDebugModeClickListener(this))
                .setPositiveButton(controls.getResources().getString(R.string.mr_debug_mode_send_report), new ReportDialogClickListener(this))
                .create();
        // The dialog is already cancelable by back press, and this also lets a tap outside it
        // dismiss it.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
