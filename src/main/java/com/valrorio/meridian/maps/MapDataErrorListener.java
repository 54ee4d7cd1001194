/*
 * Handles a failed map-data request by logging the throwable as an error and then passing it to
 * the map view's load-error handling.
 */
package com.valrorio.meridian.maps;

import com.valrorio.meridian.requests.MeridianRequest;

public class MapDataErrorListener
  implements MeridianRequest.ErrorListener
{
  public final MapView mapView;

  public MapDataErrorListener(MapView mapView)
  {
    this.mapView = mapView;
  }

  @Override
  public void onError(Throwable throwable)
  {
    MapView.logger().e("Error loading map data", throwable);
    MapView.handleLoadError(this.mapView, throwable);
  }
}
