package com.valrorio.meridian.locationsharing;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianLocationManager;
import com.valrorio.meridian.log.MeridianLogger;

/**
 * The job twin of UploadLocationService, from Android 8.0, where the system may stop the service
 * of an app in the background: while posting is on, each run takes one location and sends it with
 * a friends request for the current user of the shared LocationSharing. Starting and stopping
 * sharing stay with the service.
 */
public class UploadLocationJob extends JobService implements MeridianLocationManager.LocationUpdateListener {

    public static final int JOB_ID = 29837458;
    /** The shortest period that JobScheduler allows. */
    public static final long PERIOD_MILLIS = 15 * 60 * 1000;

    public static final MeridianLogger logger = MeridianLogger.forTag("UploadLocationJob").andFeature(MeridianLogger.Feature.LOCATION_SHARING);

    public JobParameters params;
    public MeridianLocationManager locationManager;
    public GetFriendsRequest friendsRequest;

    public static void schedule(Context context) {
        context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, UploadLocationJob.class))
                .setPeriodic(PERIOD_MILLIS)
                .build());
    }

    public static void cancel(Context context) {
        context.getSystemService(JobScheduler.class).cancel(JOB_ID);
    }

    /**
     * Listens for a location in the app of the shared LocationSharing. Without LocationSharing set
     * up in this process, or without a user, there is nothing to send.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        LocationSharing sharing = LocationSharing.shared();
        if (sharing == null || sharing.getCurrentUser() == null) {
            return false;
        }
        this.params = params;
        locationManager = new MeridianLocationManager(getApplicationContext(), sharing.appKey, this);
        locationManager.startListeningForLocation();
        return true;
    }

    @Override
    public void onLocationUpdate(MeridianLocation location) {
        // Fixes without a map key are ignored, as in the service.
        if (location != null && location.getMapKey() != null) {
            finish();
            friendsRequest = new GetFriendsRequest.Builder()
                    .setAppId(LocationSharing.shared().appKey.getId())
                    .setMapId(location.getMapKey().getId())
                    .setX("" + location.getPoint().x)
                    .setY("" + location.getPoint().y)
                    .setListener(new UploadJobFriendsListener(this))
                    .setErrorListener(new UploadJobErrorListener(this))
                    .build();
            friendsRequest.sendRequest();
        }
    }

    @Override
    public void onLocationError(Throwable e) {
        logger.e("No location to upload", e);
        finish();
    }

    @Override
    public void onEnableBluetoothRequest() {
        finish();
    }

    @Override
    public void onEnableWiFiRequest() {

    }

    @Override
    public void onEnableGPSRequest() {

    }

    @Override
    public boolean onStopJob(JobParameters params) {
        locationManager.stopListeningForLocation();
        return false;
    }

    /**
     * One location a run: listening ends and the job is done until its next period.
     */
    private void finish() {
        locationManager.stopListeningForLocation();
        jobFinished(params, false);
    }

    public static MeridianLogger getLogger() {
        return logger;
    }
}
