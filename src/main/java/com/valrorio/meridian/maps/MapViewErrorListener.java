/*
 * Passes a failed request's throwable straight to the map view's load-error handling, without
 * logging it first.
 */
package com.valrorio.meridian.maps;

import com.valrorio.meridian.requests.MeridianRequest;

public class MapViewErrorListener
  implements MeridianRequest.ErrorListener
{
  public final MapView mapView;

  public MapViewErrorListener(MapView mapView)
  {
    this.mapView = mapView;
  }

  @Override
  public void onError(Throwable throwable)
  {
    MapView.handleLoadError(this.mapView, throwable);
  }
}
