/*
 * On a successful map image download, logs the file's absolute path, stores the file on the map
 * view, and then tells the map view the image has arrived.
 */
package com.valrorio.meridian.maps;

import com.valrorio.meridian.requests.MeridianRequest;

import java.io.File;

public class MapImageDownloadListener
  implements MeridianRequest.Listener<File>
{
  public final MapView mapView;

  public MapImageDownloadListener(MapView mapView)
  {
    this.mapView = mapView;
  }

  @Override
  public void onResponse(File file)
  {
    MapView.logger().d("Downloaded map image to %s", file.getAbsolutePath());
    MapView.setMapImageFileOf(this.mapView, file);
    MapView.onMapImageDownloaded(this.mapView);
  }
}
