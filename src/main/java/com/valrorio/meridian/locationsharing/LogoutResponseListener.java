/*
 * On any logout response clears the shared current user, then reports success to the callback if
 * one was given.
 */
package com.valrorio.meridian.locationsharing;

import com.valrorio.meridian.requests.MeridianRequest;

public class LogoutResponseListener implements MeridianRequest.Listener<Boolean> {
    public final LocationSharing sharing;
    public final LocationSharing.Callback callback;

    public LogoutResponseListener(LocationSharing sharing, LocationSharing.Callback callback) {
        this.sharing = sharing;
        this.callback = callback;
    }

    @Override
    public void onResponse(Boolean response) {
        // The Boolean value is never checked, so a false reply still counts as logged out.
        LocationSharing.shared().setCurrentUser(null);
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

}
