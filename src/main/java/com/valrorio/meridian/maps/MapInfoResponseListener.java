/*
 * Handles a loaded map description: an invalid one becomes a load error with a localized message,
 * while a valid one is stored on the map view, handed to the map controls with the view's key and
 * options, and then announced as loaded.
 */
package com.valrorio.meridian.maps;

import com.valrorio.meridian.R;
import com.valrorio.meridian.requests.MeridianRequest;

public class MapInfoResponseListener
  implements MeridianRequest.Listener<MapInfo>
{
  public final MapView mapView;

  public MapInfoResponseListener(MapView mapView)
  {
    this.mapView = mapView;
  }

  @Override
  public void onResponse(MapInfo mapInfo)
  {
    if (mapInfo.isInvalid()) {
      MapView.logger().w("Map is marked as invalid, probably due to missing image or GPS reference points.");
      MapView.handleLoadError(this.mapView, new Exception(this.mapView.getContext().getString(R.string.mr_error_invalid_map), new Throwable()));
      // An invalid map is never stored or passed to the controls; it takes the same load-error
      // path that failed requests use.
      return;
    }

    MapView.setMapInfoOf(this.mapView, mapInfo);
    MapView.mapControlsOf(this.mapView).setMap(mapInfo, MapView.mapControlsKeyOf(this.mapView), MapView.mapControlsOptionsOf(this.mapView));
    MapView.onMapInfoLoaded(this.mapView);
  }
}
