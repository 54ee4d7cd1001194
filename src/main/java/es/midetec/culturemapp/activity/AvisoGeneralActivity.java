/*
 * Hosts a GeneralWarningFragment in the layout's container and picks the image and mode it
 * receives from the intent action.
 */
package es.midetec.culturemapp.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import androidx.fragment.app.FragmentTransaction;

import app.diary.ui.GeneralWarningFragment;
import app.diary.ui.VisitsTabFragment;
import es.midetec.culturemapp.App;
import es.midetec.riabilbao.R;

public class AvisoGeneralActivity extends FragmentActivity {
	
	public AvisoGeneralActivity() {
		App.getLogger().log(AvisoGeneralActivity.class, "AvisoGeneralActivity creado"); 
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avisogeneral);
        
        FragmentTransaction transaction = null;
		transaction = getSupportFragmentManager().beginTransaction();

		// The launching intent must set an action, or getAction() returns null and this call
		// throws. "asksave" passes NuevaVisitaActivity's shared bitmap with mode 1, and any other
		// action passes VisitsTabFragment's snapshot with mode 2.
		if (getIntent().getAction().equals("asksave")) {
			transaction.replace(R.id.avisogeneral_fragment, new GeneralWarningFragment(NuevaVisitaActivity.sharedBitmap, 1));
		} else {
			transaction.replace(R.id.avisogeneral_fragment, new GeneralWarningFragment(VisitsTabFragment.snapshot, 2));
		}
		transaction.commit();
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
