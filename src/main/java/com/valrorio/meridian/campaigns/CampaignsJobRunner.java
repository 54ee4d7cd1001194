/*
 * Starts a new ScanTask for the job on AsyncTask's shared thread pool and records the running task
 * on the job.
 */
package com.valrorio.meridian.campaigns;

import android.os.AsyncTask;

public class CampaignsJobRunner implements Runnable {
	public final CampaignsJob job;
	
	public CampaignsJobRunner(final CampaignsJob job) {
		this.job = job;
	}
	
	@Override public void run() {
		CampaignsJob.setScanTask(job, (CampaignsJob.ScanTask) job.new ScanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
	}
}
