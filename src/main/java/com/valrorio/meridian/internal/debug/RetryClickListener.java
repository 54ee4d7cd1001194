package com.valrorio.meridian.internal.debug;

import android.content.DialogInterface;

/**
 * Handler for the error dialog's button. Any click refreshes the fragment the page listener was
 * built for, which shows the error until the campaign, asked for again, arrives.
 */
public class RetryClickListener implements DialogInterface.OnClickListener {

    public final CampaignDetailsPageListener pageListener;

    public RetryClickListener(CampaignDetailsPageListener pageListener) {
        this.pageListener = pageListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CampaignDetailsFragment.refresh(pageListener.fragment);
        pageListener.fragment.loadCampaign();
    }
}
