/*
 * Shows ServicesFragment in services_fragment, placed once in onCreate. The guide button closes
 * the screen, and resume and pause are reported to App with the flag false.
 */
package es.midetec.culturemapp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.diary.ui.ServicesFragment;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.util.AnalyticsEventInfo;
import es.midetec.riabilbao.R;

public class ServicesActivity extends FragmentActivity {

	public ServicesActivity() {
		App .getLogger().logObject(ServicesActivity.class, "ServicesActivity creado");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_services);

		FragmentManager fm = getSupportFragmentManager();

		FragmentTransaction trans = fm.beginTransaction();
		ServicesFragment mainFragment = new ServicesFragment();

		// replace leaves the container holding only this fragment.
		trans.replace(R.id.services_fragment, mainFragment);
		trans.commit();

		//Registramos la clase para análisis por eventos de uso
		AnalyticsEventInfo analyticsInfo = App.getComponent(AnalyticsEventInfo.class);
		analyticsInfo.registerClass(ServicesActivity.class);
	}

	@Override
	public void onResume() {
		super.onResume();
		App.getComponent(App.class).onResumed(false);

		// The listener is reattached on each resume; finish closes this screen and returns to the
		// one below it in the back stack.
		ImageButton guideButton = (ImageButton) findViewById(R.id.services_button_guide);
		guideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onPause() {
		// Matches the onResumed(false) call in onResume.
		super.onPause();
		App.getComponent(App.class).onPaused(false);
	}

}
