/*
 * Shows speaker details in a ViewPager whose page count and pages come from GuideHelper. The
 * pager, its position and its listener are set up once, on the first resume; after that, each page
 * change calls selectSpeaker so GuideHelper's selection follows the swipe. Callers mark an opening
 * from the chat through newIntent, and that flag reaches every page.
 */
package es.midetec.culturemapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.diary.ui.SpeakerDetailSwipeFragment;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.util.AnalyticsEventInfo;
import es.midetec.riabilbao.R;

/**
 * Muestra el detalle de cada ponente y permite hacer el swipe entre ponentes
 */
public class SpeakerDetailActivity extends FragmentActivity {
	public ViewPager viewPager;
	/**
	 * True only when the "from" extra equals "fromChat", which newIntent sets; otherwise false.
	 */
	public boolean fromChat;

	public SpeakerDetailActivity() {
		App .getLogger().logObject(SpeakerDetailActivity.class, "ObraDetailActivity creado");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_speakerdetail);

		Bundle bundle = getIntent().getExtras();
		if(bundle != null && bundle.containsKey("from")) {
			// containsKey is checked first, and the value is then compared with equals.
			this.fromChat = bundle.getString("from").equals("fromChat");
		}

		//Registramos la clase para análisis por eventos de uso
		AnalyticsEventInfo analyticsInfo = App.getComponent(AnalyticsEventInfo.class);
		analyticsInfo.registerClass(SpeakerDetailActivity.class);
	}

	@Override
	public void onResume() {
		super.onResume();
		App.getComponent(App.class).onResumed(false);

		// viewPager is null only before the first resume, so later resumes keep the existing
		// adapter and position.
		if (viewPager == null) {
			viewPager = (ViewPager)findViewById(R.id.obrasdetail_viewpager);
			viewPager.setAdapter(new SpeakerPagerAdapter(getSupportFragmentManager()));
			// The start position is set before the listener is attached, so this initial jump does
			// not call selectSpeaker.
			viewPager.setCurrentItem(App.getComponent(GuideHelper.class).getSpeakerIndex());
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}

				@Override
				public void onPageSelected(int position) {
					// Keeps GuideHelper's selected speaker index equal to the page shown.
					App.getComponent(GuideHelper.class).selectSpeaker(position);
				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		App.getComponent(App.class).onPaused(false);
	}

	/**
	 * Without fromChat no extra is added, and onCreate then leaves fromChat false.
	 */
	public static Intent newIntent(Context context, boolean fromChat) {
		Intent intent = new Intent(context, SpeakerDetailActivity.class);

		if(fromChat) {
			intent.putExtra("from", "fromChat");
		}
		return intent;
	}

	public class SpeakerPagerAdapter extends FragmentPagerAdapter {

		public SpeakerPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each page is built from GuideHelper's speaker at that position plus the chat flag;
			// FragmentPagerAdapter calls getItem only when it holds no fragment for that position.
			return SpeakerDetailSwipeFragment.newInstance(App.getComponent(GuideHelper.class).getSpeaker(position), fromChat);
		}

		@Override
		public int getCount() {
			// The count is read from GuideHelper on each call.
			return App.getComponent(GuideHelper.class).getSpeakerCount();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return null;
		}
	}
}
