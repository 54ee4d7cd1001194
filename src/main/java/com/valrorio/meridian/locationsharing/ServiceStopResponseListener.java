/*
 * Finishes stopping once the sharing-off upload answers, whatever its Boolean value: clears the
 * running flag, stops the service, re-initialises LocationSharing with the service's app key, then
 * reports the stop.
 */
package com.valrorio.meridian.locationsharing;

import com.valrorio.meridian.requests.MeridianRequest;

public class ServiceStopResponseListener implements MeridianRequest.Listener<Boolean> {

    public final UploadLocationService service;

    public ServiceStopResponseListener(UploadLocationService service) {
        this.service = service;
    }

    @Override
    public void onResponse(Boolean response) {
        UploadLocationService.running = false;
        service.stopSelf();
        LocationSharing.initWithAppKey(service.appKey);
        LocationSharing.shared().onServiceStopped();
    }

}
