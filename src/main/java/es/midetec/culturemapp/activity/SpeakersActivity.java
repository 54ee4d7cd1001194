/*
 * Lists speakers by placing SpeakersSwipeRefreshListFragment.newInstance in speakers_fragment
 * during onCreate. The back button closes the screen, and resume and pause are reported to App
 * with the flag false.
 */
package es.midetec.culturemapp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.diary.ui.SpeakersSwipeRefreshListFragment;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.util.AnalyticsEventInfo;
import es.midetec.riabilbao.R;

public class SpeakersActivity extends FragmentActivity {
	public SpeakersActivity() {
		App.getLogger().logObject(SpeakersActivity.class, "SpeakersActivity creado");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speakers);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction trans = fm.beginTransaction();
		// replace leaves the container holding only the new list fragment.
		trans.replace(R.id.speakers_fragment, SpeakersSwipeRefreshListFragment.newInstance());
		trans.commit();
		//Registramos la clase para análisis por eventos de uso
		AnalyticsEventInfo analyticsInfo = App.getComponent(AnalyticsEventInfo.class);
		analyticsInfo.registerClass(SpeakersActivity.class);
	}

	@Override
	public void onResume() {
		super.onResume();
		App.getComponent(App.class).onResumed(false);
		// The back button's listener is set again on every resume; finish closes this screen.
		ImageButton backBtn = (ImageButton) findViewById(R.id.back_button);
		backBtn.setOnClickListener(new View.OnClickListener() {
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
