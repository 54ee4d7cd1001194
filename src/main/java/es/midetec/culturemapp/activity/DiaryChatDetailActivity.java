/*
 * Pages through the diary chats of one agenda type and day, with one DiaryChatDetailFragment per
 * chat. onCreate only reads the day, type and origin extras that createIntent writes. The
 * ViewPager is built on the first onResume, starts at the chat index GuideHelper reports, and
 * reports each newly selected page back to GuideHelper. The adapter gets each page's chat and the
 * total count from GuideHelper using the same type and day.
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

import app.diary.ui.DiaryChatDetailFragment;
import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.Configuration;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.util.AnalyticsEventInfo;
import es.midetec.riabilbao.R;

public class DiaryChatDetailActivity extends FragmentActivity {
	
	private ViewPager viewPager;
	private boolean resumed;
	private Configuration.AgendaType agendaType;
	private int day;
	private boolean fromSpeaker;	

	public DiaryChatDetailActivity() {
		App.getLogger().log(DiaryChatDetailActivity.class, "DiaryChatDetailActivity creado");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diarychatdetail);

		Bundle extras = getIntent().getExtras();
		day = extras.getInt("day");
		agendaType = (Configuration.AgendaType) extras.getSerializable("type");

		if (extras.containsKey("from")) {
			// Stays false when the extra is absent; createIntent writes it only for the speaker
			// case.
			fromSpeaker = extras.getString("from").equals("fromSpeaker");
		}
		
		AnalyticsEventInfo analytics = App.getComponent(AnalyticsEventInfo.class);
		analytics.registerClass(DiaryChatDetailActivity.class);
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

		// Only animate when returning to an already shown activity
		if (resumed) {
			overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
		}
		resumed = true;

		// Built only once, so later resumes reuse the pager and do not add a second listener.
		if (viewPager == null) {
			viewPager = (ViewPager) findViewById(R.id.salasdetail_viewpager);
			viewPager.setAdapter(new DayPagerAdapter(getSupportFragmentManager()));

			// Starts at the position GuideHelper holds for this type and day, which onPageSelected
			// keeps up to date.
			viewPager.setCurrentItem(App.getComponent(GuideHelper.class).getDiaryChatIndex(agendaType, day));
			
			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				public void onPageScrollStateChanged (int state) {}
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}
				
				@Override
				public void onPageSelected(int position) {
					App.getComponent(GuideHelper.class).selectDiaryChat(position, agendaType, day);
				}
			});
		}
	}  
	



	private class DayPagerAdapter extends FragmentPagerAdapter {
		
		/**
		 * -1 means the count has not been fetched yet. It is read from GuideHelper on the first
		 * call and then reused for the adapter's lifetime, so chats added later are not counted.
		 */
		private int cachedCount = -1;
		
		private DayPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			return DiaryChatDetailFragment.newInstance(
					App.getComponent(GuideHelper.class).getDiaryChat(position, agendaType, day), fromSpeaker);
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return null;
		}
		
		@Override
		public int getCount() {
			if (cachedCount == -1) {
				cachedCount = App.getComponent(GuideHelper.class).getDiaryChatCount(agendaType, day);
			}
			return cachedCount;
		}
	}
	
	/**
	 * Builds the intent onCreate expects: day and type always, plus "from" only when fromSpeaker
	 * is true.
	 */
	public static Intent createIntent(Context context, Configuration.AgendaType agendaType, int day, boolean fromSpeaker) {
		Intent result = new Intent(context, DiaryChatDetailActivity.class);
		result.putExtra("day", day);

		if (fromSpeaker) {
			result.putExtra("from", "fromSpeaker");
		}
		result.putExtra("type", agendaType);
		
		return result;
	}
}
