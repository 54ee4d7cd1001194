/*
 * Opens the list of zones by putting a ZonaListFragment into this screen's container, and adds a
 * cancel button that closes the screen. Pause and resume are reported to the app with false.
 */
package es.midetec.culturemapp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.diary.ui.ZonaListFragment;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.util.AnalyticsEventInfo;
import es.midetec.riabilbao.R;

/**
 * Activity para las salas.
 */

public class ZonasDeInteresActivity extends FragmentActivity {
	
    public ZonasDeInteresActivity() {
        App.getLogger().log(ZonasDeInteresActivity.class, "ZonasDeInteresActivity creado");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zonasdeinteres);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ftr = fm.beginTransaction();
        ZonaListFragment fragment = new ZonaListFragment();
        // replace takes out any fragment already held by the zonas_fragment container and leaves
        // only this new list there.
        ftr.replace(R.id.zonas_fragment, fragment);
        ftr.commit();

        App.get(AnalyticsEventInfo.class).registerClass(ZonasDeInteresActivity.class);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	App.get(App.class).onPaused(false);
    }

    @Override
    public void onResume() {
    	super.onResume();
    	App.get(App.class).onResumed(false);
    	
	    // Boton de cancelar
	    ImageButton viewcancel = (ImageButton) findViewById(R.id.zonas_button_guide);
	    // The listener is set again on every resume, replacing the earlier one; a tap only
	    // finishes this activity and returns to the previous screen.
	    viewcancel.setOnClickListener(new View.OnClickListener() {
	        @Override public void onClick(View v) {
	        	finish();
	        } 
	    } );
    }
    
}
