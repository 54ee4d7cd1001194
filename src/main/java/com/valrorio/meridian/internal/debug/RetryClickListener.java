package com.valrorio.meridian.internal.debug;

import android.content.DialogInterface;

/**
 * Handler for the error dialog's button. Any click refreshes the fragment the page listener was
 * built for, whose title then tells of the error, and asks for the campaign again.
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
