/*
 * Each start swaps in a fresh stop flag, remembers the parameters and hands both to a ServiceTask
 * on a new thread; returning true tells the scheduler that work continues. A stop trips the flag
 * and cancels matching uploads only when it refers to the current parameters, so a stale stop
 * cannot halt a newer run.
 */
package ai.branefen.bellevo;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.atomic.AtomicBoolean;

/** Runs upload work on a background thread and flags it to stop when the system stops the job. */
public final class NativeUploadJobService extends JobService {
    public static final int DEFAULT_FLAGS = 0;
    public JobParameters jobParams;
    public AtomicBoolean stopRequested = new AtomicBoolean(false);

    @Override
    public final synchronized boolean onStartJob(JobParameters params) {
        // A new flag per start leaves an older thread holding its own flag, so a stop of that run
        // cannot reach a newer one.
        AtomicBoolean currentStopRequested = new AtomicBoolean(false);
        stopRequested = currentStopRequested;
        jobParams = params;
        new Thread(new ServiceTask(this, currentStopRequested, params, 1), "bellevo-upload-job").start();
        return true;
    }

    @Override
    public final synchronized boolean onStopJob(JobParameters params) {
        boolean stopWasCurrent = jobParams == params;
        if (stopWasCurrent) {
            stopRequested.set(true);
            NativeUploadRunner.cancelMatching(null, stopRequested, null);
            jobParams = null;
        }
        // Ask for a reschedule while uploads remain
        try {
            // If listing the records fails, true is returned, which asks for another run.
            return !NativeUploadRunner.listActiveRecords(NativeUploadQueue.storeDir(this)).isEmpty();
        } catch (Exception exception) {
            return true;
        }
    }
}
