/*
 * Turns a request failure into a LocationSharingException through
 * LocationSharing.toSharingException, using the held sharing instance, and passes it to the
 * caller's callback.
 */
package com.valrorio.meridian.locationsharing;

import com.valrorio.meridian.requests.MeridianRequest;

public class CallbackErrorListener implements MeridianRequest.ErrorListener {
    public final LocationSharing sharing;
    public final LocationSharing.Callback callback;

    public CallbackErrorListener(LocationSharing sharing, LocationSharing.Callback callback) {
        this.sharing = sharing;
        this.callback = callback;
    }

    @Override
    public void onError(Throwable error) {
        // With a null callback the error is dropped and nothing else happens.
        if (callback != null) {
            callback.onError(LocationSharing.toSharingException(sharing, error));
        }
    }

}
