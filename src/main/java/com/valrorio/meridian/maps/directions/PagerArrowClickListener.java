/*
 * Steps a step pager back or forward by one page when one of the control's two arrow buttons is
 * clicked; clicks from any other view change nothing.
 */
package com.valrorio.meridian.maps.directions;

import android.view.View;

public class PagerArrowClickListener implements View.OnClickListener {

  public final DirectionsControl control;

  public PagerArrowClickListener(DirectionsControl control) {
    this.control = control;
  }

  @Override
  public void onClick(View v) {
    // The current page is read once, so both branches move relative to the same index: from page
    // 3, previous gives 2 and next gives 4.
    final int currentItem = DirectionsControl.getStepPager(control).getCurrentItem();
    if (v.equals(DirectionsControl.getPreviousButton(control))) {
      DirectionsControl.getStepPager(control).setCurrentItem(currentItem - 1);
    } else if (v.equals(DirectionsControl.getNextButton(control))) {
      DirectionsControl.getStepPager(control).setCurrentItem(currentItem + 1);
    }
  }
}
