/*
 * Shows the zones one per page and keeps GuideHelper's current room in step with the visible page.
 * The adapter and page listener are set once, on the first resume, and every resume moves the
 * pager to GuideHelper's room index. Selecting a page first stops playback on the fragment of the
 * room that was current, then selects the new room. The adapter creates one ZonaDetailFragment per
 * room on demand and caches it by position, and the static getViewPager accessor lets the listener
 * reach that adapter.
 */
package es.midetec.culturemapp.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import app.diary.ui.ZonaDetailFragment;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.util.AnalyticsEventInfo;
import es.midetec.riabilbao.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity dedicado a mostrar el ViewPager de las zonas
 */

public class ZonasDeInteresDetailActivity extends FragmentActivity {

	public ViewPager viewPager;
	
    public ZonasDeInteresDetailActivity() {
    	App.getLogger().log(ZonasDeInteresDetailActivity.class, "ZonasDeInteresDetailActivity creado");
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zonasdeinteresdetail);
	      
        App.get(AnalyticsEventInfo.class).registerClass(ZonasDeInteresDetailActivity.class);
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
		
		// The adapter and its page listener are set on the first resume only, so the adapter's
		// fragments stay those that the pager shows.
		boolean first = viewPager == null;
		viewPager = (ViewPager) findViewById(R.id.zonasdetail_viewpager);
	    if (first) viewPager.setAdapter(new ZonasPagerAdapter(getSupportFragmentManager()));
	    // Runs on every resume, so the pager returns to the room that GuideHelper holds even after
	    // the room was changed elsewhere while this screen was hidden.
	    viewPager.setCurrentItem(App.get(GuideHelper.class).getRoomIndex());
		if (first) viewPager.addOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Paramos la zona actual y cambiamos de zona
				int roomIndex = App.get(GuideHelper.class).getRoomIndex();
				// The old room's fragment comes from the adapter, not from the new position,
				// because GuideHelper still holds the previous room index at this point. If that
				// position was never shown, getItem builds and caches its fragment here.
				ZonaDetailFragment curItem = (ZonaDetailFragment)((ZonasPagerAdapter)getViewPager(ZonasDeInteresDetailActivity.this).getAdapter()).getItem(roomIndex);
				if (curItem != null) {
					curItem.stopPlayback(false);
				}
				// Runs after playback has stopped, so the stored room index changes only once the
				// old fragment has been reached through it.
				App.get(GuideHelper.class).selectRoom(position, true);
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
	    });
	}
	
	/**
	 * Returns the activity's pager field, which stays null until the first onResume assigns it.
	 */
	public static ViewPager getViewPager(ZonasDeInteresDetailActivity activity){
		return activity.viewPager;
	}

	public class ZonasPagerAdapter extends FragmentPagerAdapter {
	    public List<ZonaDetailFragment> fragments;
	    public int pageCount;
	 
	    public ZonasPagerAdapter(FragmentManager fm) {
	        super(fm);
	        // The room count is read once here. The pager keeps it while the activity lives.
	        this.pageCount = App.get(GuideHelper.class).getRoomCount();
	        this.fragments = new ArrayList<ZonaDetailFragment>(pageCount);
			// Rellenamos la lista con null
	        for (int i = 0; i < pageCount; i++) this.fragments.add(null);			
	    }
	 
	    @Override
	    public Fragment getItem(int position) {
	    	if (this.fragments.get(position) == null) {
	    		// Made from GuideHelper's room at this position on first request, so each room has
	    		// a single fragment for the adapter's life.
	    		this.fragments.set(position, new ZonaDetailFragment(App.get(GuideHelper.class).getRoomAt(position)));    	
	    	}
	        return this.fragments.get(position);
	    }
	 
	    @Override
	    public int getCount() {
	        return pageCount;
	    }
	    
	    @Override
	    public CharSequence getPageTitle(int position) {
	    	// Pages carry no titles.
	    	return null;
	    }
	}
	
}
