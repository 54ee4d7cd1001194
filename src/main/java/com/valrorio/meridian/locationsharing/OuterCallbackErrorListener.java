/*
 * Reports a request failure through whatever callback the holder has when the error arrives,
 * wrapped in a new LocationSharingException.
 */
package com.valrorio.meridian.locationsharing;

import com.valrorio.meridian.requests.MeridianRequest;

public class OuterCallbackErrorListener implements MeridianRequest.ErrorListener {

    public final CallbackHolder holder;

    public OuterCallbackErrorListener(CallbackHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onError(Throwable error) {
        // Read at error time, so a callback set on the holder after the request was built is still
        // reached.
        LocationSharing.Callback callback = holder.callback;
        if (callback != null) {
            callback.onError(new LocationSharingException(error));
        }
    }

}
