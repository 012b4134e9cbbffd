/*
 * Hears DownloadManager's broadcast that the update download has finished and schedules the
 * one-off DOWNLOAD_JOB, in which UpdateJob restores the update from it without a server check.
 */
package ru.alderia.fm;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class UpdateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(AppUpdates.DOWNLOAD_JOB,
                new ComponentName(context, UpdateJob.class)).setOverrideDeadline(0).build());
    }
}
