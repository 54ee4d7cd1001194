/*
 * Runs campaign beacon scans as scheduled jobs: schedule queues a job, onStartJob hands it to a
 * CampaignsJobRunner, and a ScanTask scans off the main thread. Each job is a new object, so the
 * scan state passes from job to job through the static nextState, read at start and written when
 * the scan ends. After each scan the job finishes and, while monitoring is on, schedules the next
 * one after that state's delay.
 */
package com.valrorio.meridian.campaigns;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;

import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.log.MeridianLogger;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One campaign scan as a job (Android 8.0 on), which schedules the next one after its update check
 * state's delay while monitoring is on.
 */
public class CampaignsJob extends JobService {

	public static final MeridianLogger LOG = MeridianLogger.forTag("CampaignsJob").andFeature(MeridianLogger.Feature.CAMPAIGNS);

	/**
	 * The state that each job leaves to the next.
	 */
	public static volatile CampaignInfo.UpdateCheckState nextState = CampaignInfo.UpdateCheckState.CONTINUOUS;

	public CampaignInfo.UpdateCheckState updateCheckState;
	public JobParameters params;
	public ScanTask scanTask;

	public static void schedule(final Context context, final long delayMillis) {
		// The same job id each time lets stopMonitoring cancel a pending job by that id, and a new
		// schedule replaces one still pending.
		context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(CampaignsService.JOB_ID, new ComponentName(context, CampaignsJob.class))
				.setMinimumLatency(delayMillis)
				.build());
	}

	@Override
	public boolean onStartJob(final JobParameters params) {
		this.params = params;
		updateCheckState = nextState;
		new CampaignsJobRunner(this).run();
		// True tells the system the work goes on past this call, so the job stays running until
		// jobFinished.
		return true;
	}

	@Override
	public boolean onStopJob(final JobParameters params) {
		if (scanTask != null) {
			scanTask.cancel(true);
		}
		// False asks the system not to reschedule a stopped job; a cancelled task also skips
		// onPostExecute, so no next job is scheduled here.
		return false;
	}

	public static MeridianLogger getLogger() {
		return LOG;
	}

	public static CampaignInfo.UpdateCheckState getUpdateCheckState(final CampaignsJob job) {
		return job.updateCheckState;
	}

	public static void setUpdateCheckState(final CampaignsJob job, final CampaignInfo.UpdateCheckState state) {
		job.updateCheckState = state;
	}

	public static void nextUpdateCheckState(final CampaignsJob job) {
		// Steps down and stays at the last state: CONTINUOUS becomes PERIODIC, and PERIODIC
		// (ordinal 2) stays PERIODIC since min(3, 2) is 2.
		job.updateCheckState = job.updateCheckState.next();
	}

	public static boolean isInBackground(final Context context) {
		return CampaignsService.isInBackground(context);
	}

	public static void setScanTask(final CampaignsJob job, final ScanTask task) {
		job.scanTask = task;
	}

	/**
	 * The scan, off the main thread.
	 */
	public class ScanTask extends AsyncTask<Void, Void, Void> {
		public final CampaignsJob job = CampaignsJob.this;

		@Override
		protected Void doInBackground(final Void... voids) {
			final Context context = job.getApplicationContext();
			final HashMap<String, CampaignCache> cacheMap = CampaignCache.loadAll(context);
			final AtomicBoolean beaconFound = new AtomicBoolean();
			final AtomicLong lastBeaconTime = new AtomicLong(System.nanoTime());
			final CountDownLatch stopLatch = new CountDownLatch(1);
			final BluetoothAdapter adapter = Dev.getBluetoothAdapter(context);
			final ScanCallback scanCallback = new JobScanCallback(job, new JobBeaconScanCallback(this, cacheMap, beaconFound, lastBeaconTime));
			if (adapter == null || !CampaignsService.scan(context, adapter, scanCallback, new JobScanTimeoutTask(job, cacheMap, beaconFound, lastBeaconTime, adapter, scanCallback, stopLatch), stopLatch, updateCheckState)) {
				// With no adapter or no scan started, PERIODIC makes the next job wait 60 s
				// instead of starting again at once.
				updateCheckState = CampaignInfo.UpdateCheckState.PERIODIC;
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			// Saved for the next job object, which reads it in onStartJob.
			nextState = updateCheckState;
			jobFinished(params, false);
			if (CampaignsService.isMonitoring(job)) {
				// PERIODIC waits 60000 ms; LOW_LATENCY and CONTINUOUS reschedule with no delay.
				schedule(job.getApplicationContext(), updateCheckState.delayMillis);
			}
		}
	}
}
