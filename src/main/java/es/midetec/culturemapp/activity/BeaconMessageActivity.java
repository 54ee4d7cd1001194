/*
 * Shows a beacon notice as a non-cancelable dialog built from the title and message extras. The
 * view button reads the type and id extras. Type 2 looks up the id as a plant placemark, then as a
 * room, stores the match in GuideHelper and opens the matching detail screen. Type 3 opens the id
 * as a web URI. Both buttons finish the activity.
 */
package es.midetec.culturemapp.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.domain.Obra;
import es.midetec.culturemapp.core.domain.Sala;
import es.midetec.riabilbao.R;

public class BeaconMessageActivity extends Activity {
	
	/**
	 * Copied from the intent in onCreate; null when the extra is absent.
	 */
	public String title =  null;
	public String message = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		title = getIntent().getStringExtra("titleBeaconParam");
		message = getIntent().getStringExtra("messageBeaconParam");

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(title);
		adb.setMessage(message);
		adb.setCancelable(false);
		adb.setNeutralButton(R.string.ver_ficha, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				Bundle extras = getIntent().getExtras();

				if (extras != null) {
					// Type 2: placemark of a plant or a room; type 3: web link
					if (extras.containsKey("typeBeaconParam") && extras.getInt("typeBeaconParam") == 2) {
						String idPlacemark = extras.getString("idBeaconParam");
						
						Intent intent = null;
						
						// Plants are checked first, so an id matching both a plant and a room
						// opens the plant.
						Obra placa = App.getComponent(GuideHelper.class).findPlantByPlacemarkId(idPlacemark);
						
						if (placa == null) {
							Sala room = App.getComponent(GuideHelper.class).findRoomByPlacemarkId(idPlacemark);
							if (room != null) {
								App.getComponent(GuideHelper.class).setRoom(room, false);
								
								intent = new Intent(BeaconMessageActivity.this, ZonasDeInteresDetailActivity.class);
							}
						} else {
							// The chosen plant is stored in the shared GuideHelper, and the intent
							// itself carries only the AZ plant type.
							App.getComponent(GuideHelper.class).setPlant(placa, GuideHelper.TipoPlanta.AZ, false);
							
							intent = new Intent(BeaconMessageActivity.this, PlantasDetailActivity.class);
							intent.putExtra("tipoPlanta", GuideHelper.TipoPlanta.AZ);
						}

						if (intent != null) {
							startActivity(intent);
							overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
						} else {
							// Neither a plant nor a room matched, so nothing opens and the id is
							// logged.
							App.getLogger().log(MenuActivity.class, "Placemark de beacon no corresponde a planta ni zona. Placemark: " + idPlacemark);
						}
					} else if (extras.containsKey("typeBeaconParam") && extras.getInt("typeBeaconParam") == 3) {
						// For type 3 the id extra is parsed as a URI and given to any app that can
						// view it.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(extras.getString("idBeaconParam")));
			            startActivity(intent);
					}
				}
				// Runs whether or not anything was opened, so this dialog activity never stays
				// behind.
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
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
    
	@Override
	protected void onPause() {
		super.onPause();
		App.getComponent(App.class).onPaused(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.getComponent(App.class).onResumed(false);
	}
}
