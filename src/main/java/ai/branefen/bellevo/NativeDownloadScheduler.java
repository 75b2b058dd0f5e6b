/*
 * Turns the download queue into user-facing status and background work. buildNotification reads
 * the in-scope, non-cancelled tasks under NativeDownloadQueue.lock. It renders one summary line, a
 * combined progress bar and, when a single task is active, a pause action. canPostNotifications
 * and ensureChannel manage the channel it posts to. scheduleJob registers or cancels the single
 * persisted job 6042, timed from the earliest nextAttemptAt among runnable tasks.
 * blockForNotifications marks every runnable task blocked.
 */
package ai.branefen.bellevo;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class NativeDownloadScheduler {
  /**
   * One shared worker thread, so submitted work runs one piece at a time in submission order.
   */
  public static final ExecutorService executor =
      Executors.newSingleThreadExecutor();

  /**
   * When finished is true, the notification can be dismissed and has no progress bar; otherwise it
   * stays ongoing with progress. Tapping it opens MainActivity and reuses that activity if it is
   * already on top.
   */
  public static Notification buildNotification(
      Context context, boolean finished) {
    try {
      PendingIntent intent = PendingIntent.getActivity(
          context, 0,
          new Intent(context, MainActivity.class).addFlags(
              Intent.FLAG_ACTIVITY_SINGLE_TOP),
          PendingIntent.FLAG_UPDATE_CURRENT
              | PendingIntent.FLAG_IMMUTABLE);
      File stateDir = NativeUploadQueue.storeDir(context);
      ArrayList pending;
      // Scope and task list are read under one hold of the lock so they agree; listPending's own
      // locking reenters the same monitor.
      synchronized (NativeDownloadQueue.lock) {
        JSONObject scope = NativeDownloadQueue.readScope(stateDir);
        ArrayList items = NativeDownloadQueue.listPending(stateDir);
        pending = new ArrayList<>();
        for (Object element : items) {
          JSONObject task = (JSONObject) element;
          // Tasks from another destination or vault, and cancelled tasks, are left out of every
          // count.
          if (!NativeDownloadQueue.matchesScope(task, scope)
              || Objects.equals(task.optString("state"), "cancelled")) {
            continue;
          }
          pending.add(task);
        }
      }
      ArrayList activeTasks = new ArrayList<>();
      for (Iterator it = pending.iterator(); it.hasNext();) {
        Object element2 = it.next();
        JSONObject task = (JSONObject) element2;
        // Active means queued, downloading or waiting_network; blocked and paused tasks are
        // counted separately below.
        if (!List.of("queued", "downloading", "waiting_network")
                .contains(task.optString("state"))) {
          continue;
        }
        activeTasks.add(task);
      }
      int activeCount = 0;
      for (Iterator it = activeTasks.iterator(); it.hasNext();) {
        Object element2 = it.next();
        JSONObject task = (JSONObject) element2;
        if (!Objects.equals(task.optString("state"), "downloading"))
          continue;
        activeCount++;
      }
      int blockedCount = 0;
      for (Iterator it = pending.iterator(); it.hasNext();) {
        Object element2 = it.next();
        JSONObject task = (JSONObject) element2;
        if (!Objects.equals(task.optString("state"), "blocked"))
          continue;
        blockedCount++;
      }
      int pausedCount = 0;
      for (Iterator it = pending.iterator(); it.hasNext();) {
        Object element2 = it.next();
        JSONObject task = (JSONObject) element2;
        if (!Objects.equals(task.optString("state"), "paused"))
          continue;
        pausedCount++;
      }
      boolean waitingForNetwork = false;
      for (Object element : activeTasks) {
        if (Objects.equals(((JSONObject) element).optString("state"), "waiting_network")) {
          waitingForNetwork = true;
          break;
        }
      }
      // The first case that applies wins: a downloading count, then waiting for network, then a
      // count of queued tasks, then a blocked count, then paused, and otherwise the completed
      // message.
      String summary =
          (activeCount > 0)
          ? activeCount + " 个文件正在下载，可切换应用"
          : waitingForNetwork
        ? "等待网络，系统允许时自动续传"
        : !activeTasks.isEmpty() ? activeTasks.size() + " 个文件等待下载"
            : (blockedCount > 0)
            ? blockedCount + " 个下载需要处理，请打开轻舟查看"
            : (pausedCount > 0)
            ? "下载已暂停，已完成的分块保留"
            : "下载完成，打开轻舟后校验并保存";
      // The channel id must match the one ensureChannel creates.
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "bellevo_downloads_v1");
      builder.setSmallIcon(android.R.drawable.stat_sys_download);
      builder.setContentTitle("轻舟 · 后台下载");
      builder.setContentText(summary);
      builder.setContentIntent(intent);
      builder.setOngoing(!finished);
      builder.setOnlyAlertOnce(true);
      builder.setAutoCancel(finished);
      builder.setCategory("progress");
      if (!finished) {
        // Progress covers active tasks only. Each task's loaded value prefers transferredLoaded,
        // falls back to loaded and is clamped to 0..total. For example, totals of 10,000,000 and
        // 5,000,000 with 2,500,000 and 5,000,000 loaded give 7,500,000 × 100 / 15,000,000 = 50%.
        long total = 0;
        for (Object element3 : activeTasks)
          total += ((JSONObject) element3).optLong("total");
        long loaded = 0;
        for (Iterator it = activeTasks.iterator(); it.hasNext();) {
          Object element4 = it.next();
          JSONObject t = (JSONObject) element4;
          long value = t.optLong("transferredLoaded", t.optLong("loaded"));
          long total2 = t.optLong("total");
          // A negative total throws instead of being clamped.
          if (0L > total2) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum "
                + total2 + " is less than minimum 0.");
          }
          loaded += value < 0 ? 0 : value > total2 ? total2 : value;
        }
        int percent =
            (total > 0) ? (int) (loaded * 100 / total) : 0;
        // With a total of zero the bar is indeterminate at 0.
        builder.setProgress(100, percent, total == 0);
        // The pause button appears only when exactly one task is active. Its request code comes
        // from the task id's hash, which keeps each task's broadcast apart.
        if (activeTasks.size() == 1) {
          JSONObject t = (JSONObject) activeTasks.get(0);
          Intent action = new Intent(
                              context, NativeDownloadActionReceiver.class)
                              .setAction(
                                  "ai.branefen.bellevo.DOWNLOAD_PAUSE")
                              .putExtra("id", t.getString("id"));
          PendingIntent pause = PendingIntent.getBroadcast(
              context, t.getString("id").hashCode(), action,
              PendingIntent.FLAG_UPDATE_CURRENT
                  | PendingIntent.FLAG_IMMUTABLE);
          builder.addAction(0, "暂停此文件", pause);
        }
      }
      Notification notification = builder.build();
      return notification;
    } catch (Exception e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Creates the channel first. Returns false if the notification permission is denied on API 33
   * and up, if notifications are off for the app, or if this channel's importance is set to none.
   */
  public static boolean canPostNotifications(Context context) {
    ensureChannel(context);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(
            context, "android.permission.POST_NOTIFICATIONS") !=
            PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
      return false;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel =
          context.getSystemService(NotificationManager.class).getNotificationChannel("bellevo_downloads_v1");
      if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
        return false;
      }
    }
    return true;
  }

  /**
   * Cancels job 6042 when nothing is runnable. Otherwise it schedules the job for any network,
   * persisted across reboots, and delayed until the earliest nextAttemptAt but never by less than
   * 30 s. A past or zero nextAttemptAt gives 30,000 ms, and one 120,000 ms ahead gives 120,000.
   * Scheduling under the same id replaces a pending job.
   */
  public static void scheduleJob(Context context) {
    List allTasks = NativeDownloadRunner.listRunnableItems(
        NativeUploadQueue.storeDir(context));
    JobScheduler scheduler =
        context.getSystemService(JobScheduler.class);
    if (allTasks.isEmpty()) {
      scheduler.cancel(6042);
      return;
    }
    Iterator it = allTasks.iterator();
    if (!it.hasNext())
      throw new NoSuchElementException();
    long nextAttemptAt = ((JSONObject) it.next()).optLong("nextAttemptAt");
    while (it.hasNext()) {
      long attemptAt =
          ((JSONObject) it.next()).optLong("nextAttemptAt");
      if (nextAttemptAt > attemptAt)
        nextAttemptAt = attemptAt;
    }
    JobInfo job =
        new JobInfo
            .Builder(6042,
                new ComponentName(context, NativeDownloadJobService.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .setMinimumLatency(
                Math.max(30000L, nextAttemptAt - System.currentTimeMillis()))
            .setBackoffCriteria(30000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .build();
    if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS)
      throw new IllegalStateException("background_schedule_unavailable");
  }

  /**
   * Creating an existing channel again keeps the importance the user chose. Below API 26 there are
   * no channels and nothing is done.
   */
  public static void ensureChannel(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      NotificationChannel channel = new NotificationChannel("bellevo_downloads_v1", "后台下载", NotificationManager.IMPORTANCE_LOW);
      channel.setShowBadge(false);
      manager.createNotificationChannel(channel);
    }
  }

  /**
   * Passes SchedulerStarter the application context together with the activity, and runs it on the
   * shared worker thread rather than the caller's thread.
   */
  public static void blockInBackground(Activity activity) {
    Context context = activity.getApplicationContext();
    executor.execute(new SchedulerStarter(context, activity, 0));
  }

  /**
   * Under the lock, moves every runnable task to blocked, sets lastError to
   * background_notification_required, bumps epoch and saves each task. cancelStaleLanes runs only
   * after the lock is released.
   */
  public static void blockForNotifications(Context context) {
    try {
      File stateDir = NativeUploadQueue.storeDir(context);
      synchronized (NativeDownloadQueue.lock) {
        List list = NativeDownloadRunner.listRunnableItems(stateDir);
        for (Object element : list) {
          JSONObject t = (JSONObject) element;
          t.put("state", "blocked")
              .put("lastError", "background_notification_required")
              .put("epoch", t.optLong("epoch") + 1);
          NativeDownloadQueue.saveTask(stateDir, t);
        }
      }
      NativeDownloadRunner.cancelStaleLanes(stateDir, null, null);
    } catch (Exception e) {
      throw sneakyThrow(e);
    }
  }

  // Rethrows checked exceptions unchanged without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
