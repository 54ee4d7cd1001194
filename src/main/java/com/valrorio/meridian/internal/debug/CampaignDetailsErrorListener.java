/*
 * Handles a failed campaign-details request: it passes true to setLoadFailed for the fragment,
 * which the page listener's onComplete reads back through isLoadFailed, and logs the error.
 */
package com.valrorio.meridian.internal.debug;

import com.valrorio.meridian.requests.MeridianRequest;

public class CampaignDetailsErrorListener implements MeridianRequest.ErrorListener {

    public final CampaignDetailsFragment fragment;

    public CampaignDetailsErrorListener(CampaignDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError(Throwable throwable) {
        CampaignDetailsFragment.setLoadFailed(fragment, true);
        CampaignDetailsFragment.getLogger().e("Error retrieving the campaign", throwable);
    }
}
