/*
 * Reports a request failure to the caller's callback by wrapping the raw error in a new
 * LocationSharingException; the held sharing instance is not used to build it.
 */
package com.valrorio.meridian.locationsharing;

import com.valrorio.meridian.requests.MeridianRequest;

public class CallbackWrappingErrorListener implements MeridianRequest.ErrorListener {

    public final LocationSharing sharing;
    public final LocationSharing.Callback callback;

    public CallbackWrappingErrorListener(LocationSharing sharing, LocationSharing.Callback callback) {
        this.sharing = sharing;
        this.callback = callback;
    }

    @Override
    public void onError(Throwable error) {
        if (callback != null) {
            callback.onError(new LocationSharingException(error));
        }
    }

}
