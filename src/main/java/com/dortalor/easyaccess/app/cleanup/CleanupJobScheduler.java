/*
 * A JobService whose only work forgets the app's saved networks; Companion.schedule queues that
 * work to run as soon as the system allows.
 */
package com.dortalor.easyaccess.app.cleanup;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.dortalor.easyaccess.core.storage.AndroidUtils;

/**
 * Schedules a one-off job that forgets the machine networks the app saved.
 */
public class CleanupJobScheduler extends JobService {
    public static final Companion Companion = new Companion();

    @Override
    public boolean onStartJob(JobParameters params) {
        AndroidUtils.forgetSavedNetworks(this);
        // False: the work finished synchronously, so the job is already done.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False: a stopped job is not rescheduled.
        return false;
    }

    public static final class Companion {
        private Companion() { }

        public final void schedule(Context context) {
            // The fixed id 4711 means scheduling again replaces any pending cleanup; a zero
            // override deadline lets it run without waiting on constraints.
            JobInfo job = new JobInfo.Builder(4711, new ComponentName(context, CleanupJobScheduler.class))
                    .setOverrideDeadline(0)
                    .build();
            ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
        }
    }
}
