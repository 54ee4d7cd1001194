package com.valrorio.meridian.maps;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Click listener for confirming a user's edit.
 */
public class EditTextConfirmClickListener implements DialogInterface.OnClickListener {

    public final MapControls controls;
    public final EditText editText;

    public EditTextConfirmClickListener(MapControls controls, EditText editText) {
        this.controls = controls;
        this.editText = editText;
    }

    /** Dialog callback for when the user clicks confirm */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The listener is optional; without one the click is ignored. The text is read at click
        // time.
        if (controls.mEditTextListener != null) {
            controls.mEditTextListener.onConfirm(editText.getText().toString());
        }
    }
}
