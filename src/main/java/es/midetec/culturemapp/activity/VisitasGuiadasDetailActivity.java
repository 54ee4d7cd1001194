/*
 * Shows the standard visits in a swipeable pager and keeps GuideHelper's current standard visit
 * matched to the visible page. On every resume a new adapter is built from the current visit count
 * and the pager jumps to the stored visit index; the first resume also adds a listener that ends
 * the running visit before selecting another. Detail fragments are made lazily, one per position,
 * and cached in the adapter's list. Pause and resume are reported to the app with false.
 */
package es.midetec.culturemapp.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import app.diary.ui.StandardVisitDetailFragment;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.util.AnalyticsEventInfo;
import es.midetec.riabilbao.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity dedicado a mostrar el ViewPager de las visitas
 */

public class VisitasGuiadasDetailActivity extends FragmentActivity {

	public ViewPager viewPager;
	
    public VisitasGuiadasDetailActivity() {
    	App.getLogger().log(VisitasGuiadasDetailActivity.class, "VisitasGuiadasDetailActivity creado");
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visitasguiadasdetail);
	      
        App.get(AnalyticsEventInfo.class).registerClass(VisitasGuiadasDetailActivity.class);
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
		
		// The page listener is added on the first resume only.
		boolean first = viewPager == null;
		viewPager = (ViewPager) findViewById(R.id.visitasguiadasdetail_viewpager);
	    // The adapter is replaced on each resume, so a changed visit count in GuideHelper shows up
	    // when the screen comes back.
	    viewPager.setAdapter(new VisitasPagerAdapter(getSupportFragmentManager()));
	    viewPager.setCurrentItem(App.get(GuideHelper.class).getVisitIndex(GuideHelper.TipoVisita.ESTANDAR));
		if (first) viewPager.addOnPageChangeListener(new OnPageChangeListener() {

	        @Override
	        public void onPageSelected(int position) {
				// The index is compared first so a selection that matches the stored visit leaves
				// the running visit alone. Moving from page 2 to page 3 reads 2, which differs
				// from 3, so visit 2 is ended and then visit 3 is selected.
				int oldIndex = App.get(GuideHelper.class).getVisitIndex(GuideHelper.TipoVisita.ESTANDAR);
	        	if (oldIndex != position) {
	            	// Terminamos la visita actual antes de cambiar de visita
	            	App.get(GuideHelper.class).endVisit();
					App.get(GuideHelper.class).selectVisit(position, GuideHelper.TipoVisita.ESTANDAR);
	        	}
	        }
	        
	        @Override
	        public void onPageScrollStateChanged(int state) {
	        }

	        @Override
	        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	        }
	    });
	}
	
	public class VisitasPagerAdapter extends FragmentPagerAdapter {
	    public List<StandardVisitDetailFragment> fragments;
	    public int pageCount;
	 
	    public VisitasPagerAdapter(FragmentManager fm) {
	        super(fm);
	        // Read once when the adapter is built; getCount returns this value for the adapter's
	        // whole life.
	        this.pageCount = App.get(GuideHelper.class).getVisitCount(GuideHelper.TipoVisita.ESTANDAR);
			this.fragments = new ArrayList<>(pageCount);
			// Rellenamos la lista con null
	        for (int i = 0; i < pageCount; i++) { 
	  	      // Placeholders let getItem test and set by position; the capacity given above adds
	  	      // no elements.
	  	      this.fragments.add(null);			
			}
	    }
	 
	    @Override
	    public Fragment getItem(int position) {
	    	if (this.fragments.get(position) == null) {
	    		// Built on first request from GuideHelper's visit at this position, then returned
	    		// from the cache on later calls.
	    		this.fragments.set(position, new StandardVisitDetailFragment(App.get(GuideHelper.class).getVisit(position, GuideHelper.TipoVisita.ESTANDAR)));    	
	    	}
	        return this.fragments.get(position);
	    }
	 
	    @Override
	    public int getCount() {
	        return pageCount;
	    }
	    
	    @Override
	    public CharSequence getPageTitle(int position) {
	    	// No page titles are shown.
	    	return null;
	    }
	}
	
}
