package ai.branefen.bellevo;

import android.app.Activity;
import android.content.Context;

/**
 * Background start-up step for the download queue (kind 0) or the upload queue (any other
 * kind): runs the scheduler's steps and, when the queue already has runnable items, starts
 * its service from the UI thread. Failures are ignored.
 */
public final class SchedulerStarter implements Runnable {
  public final int kind;
  public final Context context;
  public final Activity activity;

  public SchedulerStarter(Context context, Activity activity, int kind) {
    this.kind = kind;
    this.context = context;
    this.activity = activity;
  }

  @Override
  public void run() {
    // Both branches are the same except for scheduler, runner and service kind; a change to one
    // should usually go to the other.
    switch (kind) {
      case 0:
        {
          try {
            // Without notification permission, the job is still scheduled, but the method returns
            // before starting any service.
            if (!NativeDownloadScheduler.canPostNotifications(context)) {
              NativeDownloadScheduler.blockForNotifications(context);
              NativeDownloadScheduler.scheduleJob(context);
              return;
            }
            NativeDownloadScheduler.scheduleJob(context);
            // The service is started only when runnable items exist, and only through the UI
            // thread because ServiceStarter touches the activity.
            if (!NativeDownloadRunner.listRunnableItems(NativeUploadQueue.storeDir(context)).isEmpty()) {
              activity.runOnUiThread(new ServiceStarter(activity, 0));
            }
          } catch (Exception ignored) {
          }
          // The return inside try skips this break; there is no fall-through either way.
          break;
        }
      default:
        {
          try {
            if (!NativeUploadScheduler.canPostNotifications(context)) {
              NativeUploadScheduler.blockUploadsForBackground(context);
              NativeUploadScheduler.scheduleUploadJob(context);
              return;
            }
            NativeUploadScheduler.scheduleUploadJob(context);
            if (!NativeUploadRunner.listActiveRecords(NativeUploadQueue.storeDir(context)).isEmpty()) {
              activity.runOnUiThread(new ServiceStarter(activity, 1));
            }
          } catch (Exception ignored) {
          }
          break;
        }
    }
  }
}
