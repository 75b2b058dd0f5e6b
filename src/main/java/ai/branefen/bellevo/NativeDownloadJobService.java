/*
 * Runs the download job on a worker thread. Each start gets its own cancellation flag. A stop sets
 * that flag, closes pending notice updates and cancels running lanes. onStopJob then asks for a
 * reschedule only while runnable items remain, or when that check fails.
 */
package ai.branefen.bellevo;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs queued downloads on a background thread while the job is active.
 */
public final class NativeDownloadJobService extends JobService {
  public static final int JOB_ID;

  public volatile AtomicBoolean cancelled = new AtomicBoolean(false);

  public final AtomicReference<NativeDownloadNotices> pendingNotices = new AtomicReference<NativeDownloadNotices>(null);

  static {
    JOB_ID = 0;
  }

  @Override
  public boolean onStartJob(JobParameters params) {
    // A fresh flag per start leaves a thread from an earlier run holding its own flag, which a
    // stop has already set.
    cancelled = new AtomicBoolean(false);
    var flag = cancelled;
    NativeDownloadNotices priorNotices = pendingNotices.getAndSet(null);
    if (priorNotices != null) priorNotices.close();
    new Thread(new ServiceTask(this, flag, params, 0), "bellevo-download-job").start();
    // Returning true tells the system the job keeps running after this method returns.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    cancelled.set(true);
    var latestNotices = pendingNotices.getAndSet(null);
    if (latestNotices != null) latestNotices.close();
    NativeDownloadRunner.cancelStaleLanes(NativeUploadQueue.storeDir(this), null, cancelled);
    boolean runnable;
    try {
      runnable = !NativeDownloadRunner.listRunnableItems(NativeUploadQueue.storeDir(this)).isEmpty();
    } catch (Exception ignored) {
      // If the queue cannot be listed, a reschedule is requested.
      return true;
    }
    return runnable;
  }
}
