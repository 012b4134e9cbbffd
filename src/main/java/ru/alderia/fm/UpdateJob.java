/*
 * The periodic job that AppUpdates.schedule registers, and the one-off DOWNLOAD_JOB that
 * UpdateReceiver schedules when a download has finished. It runs AppUpdates.maintenance, with no
 * server check for DOWNLOAD_JOB, and finishes the job when maintenance posts done.
 */
package ru.alderia.fm;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class UpdateJob extends JobService {
    @Override public boolean onStartJob(JobParameters params) {
        AppUpdates.get(this).maintenance(params.getJobId() == AppUpdates.DOWNLOAD_JOB,
                () -> jobFinished(params, false));
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) { return true; }
}
