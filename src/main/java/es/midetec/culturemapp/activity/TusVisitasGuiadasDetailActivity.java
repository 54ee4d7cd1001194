/*
 * Shows the personalised visits in a swipeable pager, one page per visit, and keeps GuideHelper's
 * current personalised visit in step with the page on screen. Each resume builds a new adapter
 * from GuideHelper's visit count, jumps to the stored visit index, and on the first resume adds a
 * listener that reports every selected page back through selectVisit. Pages are built lazily by
 * the adapter, which creates and caches one detail fragment per position. The app-wide pause and
 * resume hooks are told about this screen with false, while the splash screen passes true.
 */
package es.midetec.culturemapp.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import app.diary.ui.PersonalVisitDetailFragment;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.util.AnalyticsEventInfo;
import es.midetec.riabilbao.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity dedicado a mostrar el ViewPager de las visitas personalizadas
 */

public class TusVisitasGuiadasDetailActivity extends FragmentActivity {

	public ViewPager viewPager;
	
    public TusVisitasGuiadasDetailActivity() {
    	App.getLogger().log(TusVisitasGuiadasDetailActivity.class, "TusVisitasGuiadasDetailActivity creado");
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visitasguiadasdetail);
	      
        App.get(AnalyticsEventInfo.class).registerClass(TusVisitasGuiadasDetailActivity.class);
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
	    // A new adapter is set on every resume, so the page count is read again from GuideHelper
	    // each time the screen returns.
	    viewPager.setAdapter(new TusVisitasPagerAdapter(getSupportFragmentManager()));
	    // Runs after setAdapter so the stored index is applied to the new page set; ViewPager
	    // clamps an index past the last page.
	    viewPager.setCurrentItem(App.get(GuideHelper.class).getVisitIndex(GuideHelper.TipoVisita.PERSONALIZADA));
		if (first) viewPager.addOnPageChangeListener(new OnPageChangeListener() {

	        // Every selection goes straight to GuideHelper with no comparison against the old
	        // index, unlike the standard-visit pager, which ends the running visit first.
	        @Override
	        public void onPageSelected(int position) {
	        	// Cambiamos de visita
	        	App.get(GuideHelper.class).selectVisit(position, GuideHelper.TipoVisita.PERSONALIZADA);
	        }
	        
	        @Override
	        public void onPageScrollStateChanged(int state) {
	
	        }

	        @Override
	        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	        }

	    });
	}
	
	public class TusVisitasPagerAdapter extends FragmentPagerAdapter {
	    public List<PersonalVisitDetailFragment> fragments;
	    public int pageCount;
	 
	    public TusVisitasPagerAdapter(FragmentManager fm) {
	        super(fm);
	        this.pageCount = App.get(GuideHelper.class).getVisitCount(GuideHelper.TipoVisita.PERSONALIZADA);
	        // The capacity alone holds no elements, so the list is filled with nulls to make get
	        // and set by position valid; a count of 3 gives [null, null, null].
	        this.fragments = new ArrayList<>(pageCount);
			// Rellenamos la lista con null
	        for (int i = 0; i < pageCount; i++) this.fragments.add(null);			
	    }
	 
	    @Override
	    public Fragment getItem(int position) {
	    	// Únicas visitas las personalizadas
	    	if (this.fragments.get(position) == null) {
	    		// Each position's fragment is built from GuideHelper's visit on first request and
	    		// reused on later calls for that position.
	    		this.fragments.set(position, new PersonalVisitDetailFragment(App.get(GuideHelper.class).getVisit(position, GuideHelper.TipoVisita.PERSONALIZADA)));    	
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
