/*
 * Logs a failed upload made by UploadLocationJob through the job's logger and takes no other
 * action.
 */
package com.valrorio.meridian.locationsharing;

import com.valrorio.meridian.requests.MeridianRequest;

public class UploadJobErrorListener implements MeridianRequest.ErrorListener {

    public final UploadLocationJob job;

    public UploadJobErrorListener(UploadLocationJob job) {
        this.job = job;
    }

    @Override
    public void onError(Throwable error) {
        UploadLocationJob.getLogger().e("Error uploading location", error);
    }
}
