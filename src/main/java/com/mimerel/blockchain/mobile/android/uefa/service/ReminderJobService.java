/*
 * Runs a job that does no work of its own: each job is held open for two seconds and then reported
 * finished, with no reschedule asked for.
 */
package com.mimerel.blockchain.mobile.android.uefa.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;

public class ReminderJobService extends JobService {

    private Context context = null;

    @Override
    public void onCreate() {
        super.onCreate();
        AppLogger.logVerbose(getClass(), "Service created");
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, int startId) {
        context = this;
        return START_STICKY;
    }


    /**
     * Returning true tells the scheduler the job goes on after this method returns. The handler is
     * bound to the main looper this runs on, and it ends the job 2 s later with jobFinished(…,
     * false), so no retry follows.
     */
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                jobFinished(jobParameters, false);
            }
        }, 2000);

        AppLogger.logVerbose(getClass(), "Job start");
        return true;
    }

    /**
     * Returning false means a job the system stops early is not rescheduled.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
