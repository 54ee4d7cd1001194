/*
 * Forwards a click on a map callout view to the callout's listener by calling onCalloutClicked,
 * and does nothing when no listener is set.
 */
package com.valrorio.meridian.maps;

import android.view.View;

public class CalloutClickListener
  implements View.OnClickListener
{
  public final MapCallout callout;

  public CalloutClickListener(MapCallout callout)
  {
    this.callout = callout;
  }

  @Override
  public void onClick(View v)
  {
    if (MapCallout.getListener(this.callout) != null) {
      MapCallout.getListener(this.callout).onCalloutClicked();
    }
  }
}
