/*
 * The periodic job that AppUpdates.schedule registers. It runs AppUpdates.maintenance and
 * finishes the job when maintenance posts done.
 */
package ru.alderia.fm;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class UpdateJob extends JobService {
    @Override public boolean onStartJob(JobParameters params) {
        AppUpdates.get(this).maintenance(false, () -> jobFinished(params, false));
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) { return true; }
}
