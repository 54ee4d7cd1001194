package es.midetec.culturemapp.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.diary.ui.VisitTabsFragment;

import com.google.android.material.snackbar.Snackbar;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.util.AnalyticsEventInfo;
import es.midetec.riabilbao.R;

/**
 * Activity para las visitas guiadas.
 */

public class VisitasGuiadasActivity extends FragmentActivity {
	
	public VisitTabsFragment fragment;
    public View rootView;

    public VisitasGuiadasActivity() {
        App.getLogger().log(VisitasGuiadasActivity.class, "VisitasGuiadasActivity creado");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitasguiadas);

        // rootView must be found before requestStoragePermission, because the rationale Snackbar
        // anchors on it.
        rootView = findViewById(R.id.visitasguiadas);
    	// Por un lado gestionamos el permiso de escritura. Si no lo tiene, se lo pedimos y una vez 
    	// que nos lo dé, ya podremos interactuar con ello.
    	Log.i("TAG", "Show camera button pressed. Checking permission.");
    	// Verificamos el permiso de escritura
    	int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    	// Si no tiene permiso lo pedimos
    	if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
    		requestStoragePermission();
    	} else {
    		// Ya tenemos permiso
    		Log.i("TAG", "permission has already been granted. Displaying camera preview.");
    	}
    	FragmentManager fm;
        FragmentTransaction ftr;
        fm = getSupportFragmentManager();
        ftr = fm.beginTransaction();
        fragment = new VisitTabsFragment();
        // replace leaves only this new fragment in the container. A recreated activity keeps the
        // tabs that its manager restored instead, so a result reaches the tab that asked for it.
        ftr.replace(R.id.obras_fragment, fragment);
        if (savedInstanceState == null)
            ftr.commit();
        else
            fragment = (VisitTabsFragment) fm.findFragmentById(R.id.obras_fragment);

        App.get(AnalyticsEventInfo.class).registerClass(VisitasGuiadasActivity.class);
    }

    /** Solicita el permiso para acceder al almacenamiento */
    public void requestStoragePermission() {
    		Log.i("TAG", "permission has NOT been granted. Requesting permission.");
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    			Log.i("TAG", "Displaying permission rationale to provide additional context.");
        		// The rationale stays on screen until OK is tapped, and only then is the
        		// permission requested.
        		Snackbar snackbar = Snackbar.make(rootView, R.string.aviso_permisos, Snackbar.LENGTH_INDEFINITE);
        		snackbar.setAction("OK", new View.OnClickListener() {
        			@Override
            		public void onClick(View view) {
        				// Request the permission
        				ActivityCompat.requestPermissions(VisitasGuiadasActivity.this,
        					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
        					0);
        			}
        		});
            	snackbar.show();
           	} else {
           		// Request the permission.
           		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
           	}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Results reach the activity, so they are forwarded for the fragment to handle. The
    	// fragment is set in onCreate, before any result can arrive.
    	fragment.onActivityResult(requestCode, resultCode, data);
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
	    ImageButton viewcancel = (ImageButton) findViewById(R.id.obras_button_guide);
	    // The listeners are set on every resume, and both buttons just close this screen.
	    viewcancel.setOnClickListener(new View.OnClickListener() {
	        @Override public void onClick(View v) {
	        	finish();
	        } 
	    } );
	        
	    // Boton de cerrar
	    TextView textclose = (TextView) findViewById(R.id.text_menu_close);
	    textclose.setOnClickListener(new View.OnClickListener() {
	        @Override public void onClick(View v) {
	        	finish();
	        } 
	    } );
    }
    
}
