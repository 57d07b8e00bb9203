/*
 * Runs a periodic background job that refreshes the local store from the server whenever a session
 * cookie is present. schedule registers the job, and onStartJob runs the refresh on NativeStore.io
 * and reports completion itself.
 */
package com.privatro.portal;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

public class NativeSyncService extends JobService {
    static void schedule(Context context) {
        // Scheduling with a fixed job id replaces any earlier job with that id instead of adding
        // another. The job runs on any network, every 15 minutes, and is persisted across reboots.
        context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(27031,
                        new ComponentName(context, NativeSyncService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000)
                .setPersisted(true)
                .build());
    }

    @Override public boolean onStartJob(JobParameters parameters) {
        // Returning true tells the scheduler that work continues on another thread; jobFinished
        // asks for a retry only when opening or refreshing the store threw.
        NativeStore.io.execute(() -> {
            boolean retry = true;
            try {
                NativeStore store = NativeStore.open(this);
                // Without a cookie, no request is made, and the run still counts as finished.
                if (!store.api.cookie.isEmpty()) store.refresh();
                retry = false;
            } catch (Exception ignored) {}
            jobFinished(parameters, retry);
        });
        return true;
    }

    /**
     * Returning true asks the scheduler to run the job again when it is stopped early.
     */
    @Override public boolean onStopJob(JobParameters parameters) { return true; }
}
