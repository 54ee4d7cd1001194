/*
 * When run, reports the map view's current transform to its listener, and does nothing when no
 * listener is set.
 */
package com.valrorio.meridian.maps;

public class MapTransformRunnable
  implements Runnable
{
  public final MapView mapView;

  public MapTransformRunnable(MapView mapView)
  {
    this.mapView = mapView;
  }

  @Override
  public void run()
  {
    if (MapView.mapViewListenerOf(this.mapView) != null) {
      MapView.mapViewListenerOf(this.mapView).onMapTransformChange(MapView.transformOf(this.mapView));
    }
  }
}
