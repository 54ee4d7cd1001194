/*
 * Logs a failed sharing-off upload from UploadLocationService; this listener neither stops the
 * service nor clears its running flag.
 */
package com.valrorio.meridian.locationsharing;

import com.valrorio.meridian.requests.MeridianRequest;

public class ServiceStopErrorListener implements MeridianRequest.ErrorListener {

    public final UploadLocationService service;

    public ServiceStopErrorListener(UploadLocationService service) {
        this.service = service;
    }

    @Override
    public void onError(Throwable error) {
        UploadLocationService.getLogger().e("Error stopping location sharing", error);
    }
}
