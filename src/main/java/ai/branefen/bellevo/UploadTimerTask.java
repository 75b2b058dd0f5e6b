package ai.branefen.bellevo;

import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Periodic upload timer step: it snapshots the time and bytes sent, then runs the tick only if the
 * request fence is still open.
 */
public final class UploadTimerTask implements Runnable {
  public final AtomicLong bytesSent;
  public final NativeUploadRequestFence fence;
  public final NativeUploadRunner.Owner owner;
  public final HttpURLConnection connection;
  public final AtomicLong lastBytes;

  public UploadTimerTask(
    AtomicLong bytesSent,
    NativeUploadRequestFence fence,
    NativeUploadRunner.Owner owner,
    HttpURLConnection connection,
    AtomicLong lastBytes
  ) {
    this.bytesSent = bytesSent;
    this.fence = fence;
    this.owner = owner;
    this.connection = connection;
    this.lastBytes = lastBytes;
  }

  @Override
  public void run() {
    AtomicLong bytesSent = this.bytesSent;
    NativeUploadRequestFence fence = this.fence;
    NativeUploadRunner.Owner owner = this.owner;
    HttpURLConnection connection = this.connection;
    AtomicLong lastBytes = this.lastBytes;
    // The time and byte count are read before taking the lock, so they may be slightly older than
    // the moment the tick runs.
    long now = SystemClock.elapsedRealtime();
    long sent = bytesSent.get();
    NativeUploadRunner$upload$request$timer$1$1 tick =
      new NativeUploadRunner$upload$request$timer$1$1(owner, connection, now, lastBytes, sent);
    // the tick only runs while the request fence is still open
    synchronized (fence.lock) {
      // closed is read under fence.lock, so the tick runs only if the fence was open at that
      // moment.
      if (!fence.closed) {
        tick.a();
      }
    }
  }
}
