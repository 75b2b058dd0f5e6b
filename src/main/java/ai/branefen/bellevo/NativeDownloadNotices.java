/*
 * Throttles notice updates. scheduleUpdate posts at most one pending task on a shared
 * single-thread scheduler, delayed to run no sooner than 250 ms after lastNoticeTime. close stops
 * further scheduling, cancels the pending task and blocks until a running update finishes. The
 * pending, closed and updating fields are read and written under lock.
 */
package ai.branefen.bellevo;

import android.os.SystemClock;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;

/** Schedules notice updates on a single background thread, at most one every 250 ms. */
public final class NativeDownloadNotices implements AutoCloseable {
  private static final long MINIMUM_INTERVAL_MILLISECONDS = 250;

  public static final ScheduledThreadPoolExecutor scheduler;

  public final Object lock = new Object();

  public final Function0 callback;
  public boolean closed;

  public ScheduledFuture pendingFuture;
  public boolean updating;

  public long lastNoticeTime;
  public NativeDownloadNotices(Function0 callback) {
    this.callback = callback;
  }

  @Override
  public void close() {
    try {
      synchronized (lock) {
        closed = true;
        Future future = pendingFuture;
        if (future != null) future.cancel(false);
        pendingFuture = null;
        // Wait for a running update to finish.
        while (updating) lock.wait();
      }
    } catch (InterruptedException e) {
      throw sneakyThrow(e);
    }
  }

  public void scheduleUpdate() {
    synchronized (lock) {
      // Requests made while a task is pending are merged into that task.
      if (closed || pendingFuture != null) return;
      // With lastNoticeTime 1000 and now 1100, delay is 150; with now 1400, the negative result is
      // clamped to 0.
      var delay = Math.max(0, lastNoticeTime + MINIMUM_INTERVAL_MILLISECONDS - SystemClock.elapsedRealtime());
      pendingFuture = scheduler.schedule(new UploadRunnable(2, this), delay, TimeUnit.MILLISECONDS);
    }
  }

  /**
   * The cast to an erased type parameter lets a checked exception be thrown without wrapping.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  static {
    var obj = new ScheduledThreadPoolExecutor(1);
    // Cancelled tasks are removed from the work queue at once instead of waiting for their delay.
    obj.setRemoveOnCancelPolicy(true);
    scheduler = obj;
  }

  public static final class Companion {}
}
