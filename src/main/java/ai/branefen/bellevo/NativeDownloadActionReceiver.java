/*
 * Handles the download pause broadcast. It reads the queued task's destination and vault, records
 * a pause control under the queue lock, then cancels lanes for that download and schedules the
 * download job again. Any exception along the way ends handling silently.
 */
package ai.branefen.bellevo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Handles the download pause action by recording a pause command in the download queue.
 */
public final class NativeDownloadActionReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if ("ai.branefen.bellevo.DOWNLOAD_PAUSE".equals(intent.getAction())) {
      try {
        var downloadId = intent.getStringExtra("id");
        // A broadcast without an id is dropped before any file access.
        if (downloadId == null) return;
        NativeMediaFiles.requireUuid(downloadId);
        var queueRoot = NativeUploadQueue.storeDir(context);
        // Reading the task and applying the control happen under one lock so other queue writers
        // cannot interleave.
        synchronized (NativeDownloadQueue.lock) {
          var task = NativeDownloadQueue.readJson(NativeDownloadQueue.taskFile(queueRoot, downloadId));
          var command = new JSONObject()
            .put("id", downloadId)
            .put("destination", task.getString("destination"))
            .put("vaultId", task.getString("vaultId"));
          NativeDownloadQueue.applyControl(queueRoot, "pause", command);
        }
        // Lane cancellation and scheduling run after the lock is released.
        NativeDownloadRunner.cancelStaleLanes(queueRoot, downloadId, null);
        NativeDownloadScheduler.scheduleJob(context);
      } catch (Exception ignored) {
        // Invalid actions are ignored.
      }
    }
  }
}
