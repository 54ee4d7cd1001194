/*
 * Hosts a ViewPager of two list fragments, with a MainTabLayout bound to it. The pager is built on
 * the child fragment manager, so the tabs are child fragments. Activity results that reach this
 * fragment are passed on to each of them.
 */
package app.diary.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.activity.view.MainTabLayout;
import es.midetec.riabilbao.R;

/**
 * Two-tab pager. Tab 0 is MostVisitedListFragment, titled most visited, and tab 1 is
 * PlantsListFragment, titled A–Z.
 */
public class PlantasTabsFragment extends Fragment {
	/**
	 * False until the first onResume; later resumes override the activity transition with the
	 * slide animation, but the first one does not.
	 */
	public boolean resumed;
	public ViewPager viewPager;
	public MainTabLayout tabLayout;
	public PlantsListFragment azFragment;
	public MostVisitedListFragment mostVisitedFragment;
	
	public PlantasTabsFragment() {
		App.getLogger().log(PlantasTabsFragment.class, "VisitasGuiadasTabsFragment creado");
	}
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards results to the children the pager holds: those the adapter made, or those it
		// restored after a recreation without filling the fields.
		for (Fragment child : getChildFragmentManager().getFragments())
			child.onActivityResult(requestCode, resultCode, data);
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_plantas, container, false);
	}
		
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		this.viewPager = (ViewPager)view.findViewById(R.id.plantas_viewpager);
		this.viewPager.setAdapter(new TabsPagerAdapter(getChildFragmentManager()));
		this.tabLayout = (MainTabLayout)view.findViewById(R.id.plantas_tabs);
		this.tabLayout.setViewPager(viewPager);
	}
	
	public class TabsPagerAdapter extends FragmentPagerAdapter {
	   	
		public TabsPagerAdapter(FragmentManager fm) {
			super(fm);
		}
	 
		@Override
		public Fragment getItem(int index) {
			switch (index) {
			case 0: 
				if (mostVisitedFragment == null) {
					mostVisitedFragment = new MostVisitedListFragment();
				}
				return mostVisitedFragment;
			case 1:
				if (azFragment == null) {
					azFragment = new PlantsListFragment();
				}
				return azFragment;
			}
			return null;
		}
	 
		@Override
		public int getCount() {
			return 2;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return getString(R.string.masvisitadas);
			case 1:
				return getString(R.string.az);			
			}
			return null;
		}		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (resumed) {
			getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
		}
		resumed = true;
	}
}
