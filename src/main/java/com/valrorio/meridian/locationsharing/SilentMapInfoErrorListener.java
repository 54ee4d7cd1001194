/*
 * Ignores a failed map lookup: mapInfo stays as it was, so that location is not processed and the
 * next update requests the map again.
 */
package com.valrorio.meridian.locationsharing;

import com.valrorio.meridian.requests.MeridianRequest;

public class SilentMapInfoErrorListener implements MeridianRequest.ErrorListener {

    public final UploadLocationService service;

    public SilentMapInfoErrorListener(UploadLocationService service) {
        this.service = service;
    }

    @Override
    public void onError(Throwable error) {

    }
}
