package ai.branefen.bellevo;

import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Periodic upload timer step: it snapshots the time and the start of the response wait, then runs
 * the tick only if the request fence is still open.
 */
public final class UploadTimerTask implements Runnable {
  public final AtomicLong responseWaitStart;
  public final NativeUploadRequestFence fence;
  public final NativeUploadRunner.Owner owner;
  public final HttpURLConnection connection;
  public final AtomicLong lastWriteAt;

  public UploadTimerTask(
    AtomicLong responseWaitStart,
    NativeUploadRequestFence fence,
    NativeUploadRunner.Owner owner,
    HttpURLConnection connection,
    AtomicLong lastWriteAt
  ) {
    this.responseWaitStart = responseWaitStart;
    this.fence = fence;
    this.owner = owner;
    this.connection = connection;
    this.lastWriteAt = lastWriteAt;
  }

  @Override
  public void run() {
    AtomicLong responseWaitStart = this.responseWaitStart;
    NativeUploadRequestFence fence = this.fence;
    NativeUploadRunner.Owner owner = this.owner;
    HttpURLConnection connection = this.connection;
    AtomicLong lastWriteAt = this.lastWriteAt;
    // Both times are read before taking the lock, so they may be slightly older than
    // the moment the tick runs.
    long now = SystemClock.elapsedRealtime();
    long waitStart = responseWaitStart.get();
    Runnable tick = () -> {
      synchronized (NativeUploadRunner.lock) {
        // The owner and connection are compared first, so a replaced or cleared connection is
        // never cut by a stale watchdog. Before the response wait, a stall counts from the last
        // bytes written; after it, from the moment the wait began.
        if (NativeUploadRunner.currentOwner == owner && owner.getConnection() == connection) {
          long stalledMs = waitStart == 0L ? now - lastWriteAt.get() : now - waitStart;
          if (owner.getStop().get() || owner.getPreempted().get() || now >= owner.getDeadline() || stalledMs >= 45_000) {
            connection.disconnect();
          }
        }
      }
    };
    // the tick only runs while the request fence is still open
    synchronized (fence.lock) {
      // fired is read under fence.lock, so the tick runs only if the fence was open at that
      // moment.
      if (!fence.fired) {
        tick.run();
      }
    }
  }
}
