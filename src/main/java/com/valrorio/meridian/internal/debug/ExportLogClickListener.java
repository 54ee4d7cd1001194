package com.valrorio.meridian.internal.debug;

import android.view.View;

/**
 * Shares the log line of the row that was clicked, with the campaign it belongs to.
 */
public class ExportLogClickListener implements View.OnClickListener {

    public final CampaignDetailsFragment.DetailsAdapter adapter;
    public final String log;

    public ExportLogClickListener(CampaignDetailsFragment.DetailsAdapter adapter, String log) {
        this.adapter = adapter;
        this.log = log;
    }

    @Override
    public void onClick(View view) {
        CampaignDetailsFragment.DetailsAdapter.shareLogs(adapter, log);
    }
}
