/*
 * Adapts a Volley error to MeridianRequest's error listener: a server response body, when one came
 * back, is logged as text, then the error is passed on unchanged.
 */
package com.valrorio.meridian.locationsharing;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valrorio.meridian.requests.MeridianRequest;

public class PhotoUploadErrorListener implements Response.ErrorListener {

    public final MeridianRequest.ErrorListener listener;

    public PhotoUploadErrorListener(MeridianRequest.ErrorListener listener) {
        this.listener = listener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (error.networkResponse != null &&
                error.networkResponse.data != null) {
            // Errors with no response body skip this log and are only forwarded; a null listener
            // drops them.
            UploadPhotoRequest.getLogger().e("Error: %s", new String(error.networkResponse.data));
        }

        if (listener != null) {
            listener.onError(error);
        }
    }
}
