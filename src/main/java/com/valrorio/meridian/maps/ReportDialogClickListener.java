/*
 * Dialog button handler that shows the map controls' report dialog, reaching it through the owning
 * debug-mode click listener.
 */
package com.valrorio.meridian.maps;

import android.content.DialogInterface;

public class ReportDialogClickListener implements DialogInterface.OnClickListener {

    public final DebugModeClickListener owner;

    public ReportDialogClickListener(DebugModeClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        owner.controls.mReportDialog.show();
    }
}
