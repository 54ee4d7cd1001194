/*
 * Hands the friend list returned to UploadLocationJob to the shared LocationSharing instance; the
 * held job is not consulted.
 */
package com.valrorio.meridian.locationsharing;

import com.valrorio.meridian.requests.MeridianRequest;

import java.util.List;

public class UploadJobFriendsListener implements MeridianRequest.Listener<List<Friend>> {

    public final UploadLocationJob job;

    public UploadJobFriendsListener(UploadLocationJob job) {
        this.job = job;
    }

    @Override
    public void onResponse(List<Friend> friends) {
        LocationSharing.shared().updateFriends(friends);
    }

}
