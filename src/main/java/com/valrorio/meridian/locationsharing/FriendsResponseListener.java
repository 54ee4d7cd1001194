/*
 * Passes the friend list from a request response to the shared LocationSharing instance; the held
 * service is not used for the update.
 */
package com.valrorio.meridian.locationsharing;

import com.valrorio.meridian.requests.MeridianRequest;

import java.util.List;

public class FriendsResponseListener implements MeridianRequest.Listener<List<Friend>> {

    public final UploadLocationService service;

    public FriendsResponseListener(UploadLocationService service) {
        this.service = service;
    }

    @Override
    public void onResponse(List<Friend> response) {
        LocationSharing.shared().updateFriends(response);
    }

}
