/*
 * Hosts two tabs in a ViewPager run by the child fragment manager: popular guided visits and the
 * user's own visits. The pager adapter creates each tab's fragment on first request and keeps it
 * in a field, and the tab layout follows the pager. Activity results are passed on to every child
 * so that the tab fragments receive them. The slide animation plays on every resume after the
 * first.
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

public class VisitTabsFragment
    extends Fragment {

  public MainTabLayout tabs;

  public ViewPager pager;

  public GuidedVisitsListFragment popularFragment;

  public VisitsTabFragment myVisitsFragment;

  public VisitTabsFragment() {
    App.getLogger().log(VisitTabsFragment.class,
        "VisitasGuiadasTabsFragment creado");
  }

  /**
   * Lets onResume skip the slide animation on the first resume and play it on every later one, for
   * example when coming back from another screen.
   */
  public boolean resumedBefore;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {

    return inflater.inflate(R.layout.fragment_visitasguiadas, container,
        false);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results go to the children the pager holds: those the adapter made, or those it restored
    // after a recreation without filling the fields.
    for (Fragment child : getChildFragmentManager().getFragments())
      child.onActivityResult(requestCode, resultCode, data);
  }

  public class VisitPagerAdapter extends FragmentPagerAdapter {
    public VisitPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int pos) {
      // Each fragment is created once and cached in its field. Positions other than 0 and 1 return
      // null.
      Fragment fragment = null;
      switch (pos) {
        case 0:
          if (popularFragment == null)
            popularFragment = new GuidedVisitsListFragment();
          fragment = popularFragment;
          break;

        case 1:
          if (myVisitsFragment == null)
            myVisitsFragment = new VisitsTabFragment();
          fragment = myVisitsFragment;
          break;
      }

      return fragment;
    }

    @Override
    public int getCount() {
      // Must match the cases handled in getItem(int) and getPageTitle, which return null for other
      // positions.
      return 2;
    }

    @Override
    public CharSequence getPageTitle(int pos) {
      CharSequence title = null;
      switch (pos) {
        case 0:
          title = getString(R.string.populares);
          break;

        case 1:
          title = getString(R.string.my_visits);
          break;
      }
      return title;
    }
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {

    pager = (ViewPager) v.findViewById(R.id.obras_viewpager);
    // Using the child fragment manager keeps the tab fragments under this fragment, which is where
    // onActivityResult finds them.
    pager.setAdapter(new VisitPagerAdapter(this.getChildFragmentManager()));

    tabs = (MainTabLayout) v.findViewById(R.id.obras_tabs);
    tabs.setViewPager(pager);
  }

  @Override
  public void onResume() {
    super.onResume();
    if (resumedBefore)
      getActivity().overridePendingTransition(R.anim.slide_in_up,
          R.anim.slide_out_down);
    resumedBefore = true;
  }

}
