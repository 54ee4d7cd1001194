/*
 * Logs a failed friends or location request made by UploadLocationService and does nothing else,
 * so no retry is scheduled from here.
 */
package com.valrorio.meridian.locationsharing;

import com.valrorio.meridian.requests.MeridianRequest;

public class LocationUploadErrorListener implements MeridianRequest.ErrorListener {

    public final UploadLocationService service;

    public LocationUploadErrorListener(UploadLocationService service) {
        this.service = service;
    }

    @Override
    public void onError(Throwable error) {
        UploadLocationService.getLogger().e("Error uploading location", error);
    }
}
