/*
 * Shows a Bluetooth warning dialog: the settings button opens the system Bluetooth settings, the
 * dismiss button does nothing more, and both finish the activity.
 */
package es.midetec.culturemapp.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import es.midetec.riabilbao.R;

public class AvisoBluetoothActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);



			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.aviso_bluetooth_titulo);
			adb.setMessage(R.string.aviso_bluetooth_desc);
			// Not cancelable, so back or an outside tap cannot close it and only the two buttons
			// end the activity.
			adb.setCancelable(false);
			adb.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					final Intent intent = new Intent();
					intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
					startActivityForResult(intent, 0);
					finish();
				}
			});
			adb.setNegativeButton(R.string.descartar, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					finish();
				}
			});

			adb.create().show();
	}
}
