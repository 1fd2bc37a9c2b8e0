/*
 * Runs periodic, network-gated background update checks through JobScheduler. schedule installs or
 * cancels the persisted job according to UpdateManager.automatic, and each job run delegates to
 * UpdateManager.checkBackground. A per-run AtomicBoolean token links onStopJob to that run's
 * completion callback.
 */
package br.com.alrevik.gps;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/** Network-conditioned update discovery every 30 minutes. */
public final class UpdateJobService extends JobService {
    public static final int JOB_ID = 4727;
    private AtomicBoolean stopped;

    /**
     * Any RuntimeException from the scheduler is swallowed, so callers can invoke this freely.
     */
    public static void schedule(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(
                    Context.JOB_SCHEDULER_SERVICE);
            if (!UpdateManager.automatic(context)) {
                scheduler.cancel(JOB_ID);
                UpdateManager.clearNotification(context);
                return;
            }
            // An already pending job is left alone, which avoids resetting its period.
            if (scheduler.getPendingJob(JOB_ID) != null) return;
            scheduler.schedule(new JobInfo.Builder(JOB_ID,
                    new ComponentName(context, UpdateJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(UpdatePolicy.CHECK_INTERVAL_MS).setPersisted(true)
                    .build());
        } catch (RuntimeException ignored) { }
    }

    @Override public boolean onStartJob(JobParameters params) {
        // Each run gets its own token, so stopping one run cannot affect the callback of a later
        // one.
        AtomicBoolean token = new AtomicBoolean(false);
        stopped = token;
        UpdateManager.checkBackground(this, token, () -> {
            // jobFinished is skipped once the system has stopped the job.
            if (!token.get()) jobFinished(params, false);
        });
        // True tells the system the work continues asynchronously until jobFinished.
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        if (stopped != null) stopped.set(true);
        // True asks the system to reschedule the interrupted run.
        return true;
    }
}
