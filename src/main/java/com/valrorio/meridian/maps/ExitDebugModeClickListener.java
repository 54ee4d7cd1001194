/*
 * Dialog button handler that reaches the map controls through the owning debug-mode click listener
 * and reports a cancel to their edit-text listener, if one is set.
 */
package com.valrorio.meridian.maps;

import android.content.DialogInterface;

public class ExitDebugModeClickListener implements DialogInterface.OnClickListener {

    public final DebugModeClickListener owner;

    public ExitDebugModeClickListener(DebugModeClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (owner.controls.mEditTextListener != null) {
            owner.controls.mEditTextListener.onCancel();
        }
    }
}
