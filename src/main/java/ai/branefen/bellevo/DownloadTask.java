package ai.branefen.bellevo;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.concurrent.Callable;

import kotlin.jvm.functions.Function1;

import org.json.JSONException;

/**
 * Runs one download lane and returns the lane's handle. The lane's live connection is
 * always closed afterwards, whether the run finished or threw.
 */
public final class DownloadTask implements Callable<String> {
  /**
   * Public final fields, set once in the constructor and read by call().
   */
  public final File file;
  public final NativeDownloadRunner.Lane lane;
  public final NativeDownloadRunner.Session session;
  public final long deadline;
  public final Function1 callback;

  public DownloadTask(
      File file,
      NativeDownloadRunner.Lane lane,
      NativeDownloadRunner.Session session,
      long deadline,
      Function1 callback) {
    this.file = file;
    this.lane = lane;
    this.session = session;
    this.deadline = deadline;
    this.callback = callback;
  }

  @Override
  public String call() throws JSONException {
    // A JSONException from runFile still runs the cleanup, then propagates; the handle is returned
    // only when runFile completes.
    try {
      NativeDownloadRunner.runFile(file, lane, session, deadline, callback);
    } finally {
      // Release the lane's live connection and clear it.
      HttpURLConnection connection = lane.connection;
      if (connection != null) {
        connection.disconnect();
      }
      // Cleared even when it was already null, so after call() the lane never holds a connection.
      lane.connection = null;
    }
    return lane.handle;
  }
}
