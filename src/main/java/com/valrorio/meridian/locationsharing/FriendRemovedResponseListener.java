/*
 * Handles the Boolean answer to a friend removal: true records two analytics events and reports
 * success, false reports failure to the callback.
 */
package com.valrorio.meridian.locationsharing;

import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.requests.MeridianRequest;

public class FriendRemovedResponseListener implements MeridianRequest.Listener<Boolean> {
    public final LocationSharing sharing;
    public final LocationSharing.Callback callback;

    public FriendRemovedResponseListener(LocationSharing sharing, LocationSharing.Callback callback) {
        this.sharing = sharing;
        this.callback = callback;
    }

    @Override
    public void onResponse(Boolean response) {
        // Unboxing needs a non-null response; the analytics events are recorded even when no
        // callback was given.
        if (response.booleanValue()) {
            MeridianAnalytics.event("Sharing", "Friend Removed");
            MeridianAnalytics.logLocationSharingEvent("friend_removed", "Friend Removed");
        }
        if (callback != null) {
            if (response) {
                callback.onSuccess(null);
            } else {
                // The failure case passes a null exception, so callback code must accept null in
                // onError.
                callback.onError(null);
            }
        }
    }

}
