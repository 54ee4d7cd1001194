/*
 * Completes a map lookup started by UploadLocationService: the fetched MapInfo is cached on the
 * service, then the waiting location is processed against it.
 */
package com.valrorio.meridian.locationsharing;

import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.requests.MeridianRequest;

public class MapInfoResponseListener implements MeridianRequest.Listener<MapInfo> {

    public final UploadLocationService service;
    public final MeridianLocation location;

    public MapInfoResponseListener(UploadLocationService service, MeridianLocation location) {
        this.service = service;
        this.location = location;
    }

    @Override
    public void onResponse(MapInfo response) {
        // Must come first, because processLocation returns early while mapInfo is null.
        service.mapInfo = response;
        UploadLocationService.handleLocationFor(service, location);
    }

}
