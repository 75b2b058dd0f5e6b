/*
 * Schedules background upload work and builds its notifications. Active records from the queue
 * store are either marked blocked, or used to schedule one persisted JobScheduler job that starts
 * NativeUploadJobService at the earliest nextAttemptAt. Notifications use a single low-importance
 * channel. canPostNotifications creates that channel before checking the permission, the app
 * setting and the channel's importance. buildNotification maps a record's state to the message
 * text, a progress bar and a pause action.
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

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

public final class NativeUploadScheduler {
    /**
     * Runs the tasks submitted by runInBackground one at a time, in order, off the caller's
     * thread.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Every active record is saved as blocked with an error and a higher epoch. This happens under
     * NativeUploadQueue.lock, so the updates do not interleave with other code holding that lock.
     * cancelMatching is called only after the lock is released.
     */
    public static final void blockUploadsForBackground(Context context) {
        try {
            File nativeStoreDir = NativeUploadQueue.storeDir(context);
            synchronized (NativeUploadQueue.lock) {
                Iterator it = NativeUploadRunner.listActiveRecords(nativeStoreDir).iterator();
                while (it.hasNext()) {
                    JSONObject record = (JSONObject) it.next();
                    // A record without an epoch reads as 0, so its first block sets epoch to 1.
                    record.put("state", "blocked").put("lastError", "background_notification_required").put("epoch", record.optLong("epoch") + 1);
                    NativeUploadQueue.saveRecord(nativeStoreDir, record);
                }
            }
            NativeUploadRunner.cancelMatching(null, null, null);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Notification channels exist only from API 26, so older versions skip this step.
     */
    public static final void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel("bellevo_uploads_v1", "后台上传", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * The SchedulerStarter gets both the application context and the activity, and runs on the
     * shared single-thread executor.
     */
    public static final void runInBackground(Activity activity) {
        Context applicationContext = activity.getApplicationContext();
        SchedulerStarter task = new SchedulerStarter(applicationContext, activity, 1);
        executor.execute(task);
    }

    /**
     * Schedules job 6040 for the earliest nextAttemptAt in the queue. An empty queue cancels the
     * job instead.
     */
    public static final void scheduleUploadJob(Context context) {
        File nativeStoreDir = NativeUploadQueue.storeDir(context);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        ArrayList records = NativeUploadRunner.listActiveRecords(nativeStoreDir);
        if (records.isEmpty()) {
            jobScheduler.cancel(6040);
            return;
        }
        Iterator it = records.iterator();
        if (!it.hasNext()) {
            throw new NoSuchElementException();
        }
        // Keeps the smallest nextAttemptAt. For example, records due at now+5000 and now+2000 give
        // now+2000.
        long nextAttemptTime = NativeUploadQueue.nextAttemptAt((JSONObject) it.next());
        while (it.hasNext()) {
            long nextAttemptTime2 = NativeUploadQueue.nextAttemptAt((JSONObject) it.next());
            if (nextAttemptTime > nextAttemptTime2) {
                nextAttemptTime = nextAttemptTime2;
            }
        }
        // The latency is at least 1000 ms, so overdue records wake the job one second later. Any
        // network satisfies the job, it survives reboot, and failures back off exponentially from
        // 30 s. Reusing job id 6040 replaces the previously scheduled job. A refused schedule
        // throws.
        if (jobScheduler.schedule(new JobInfo.Builder(6040, new ComponentName(context, NativeUploadJobService.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setMinimumLatency(Math.max(1000L, nextAttemptTime - System.currentTimeMillis())).setBackoffCriteria(30000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build()) != JobScheduler.RESULT_SUCCESS) {
            throw new IllegalStateException("background_schedule_unavailable");
        }
    }

    /**
     * When z is true the notification is dismissible and auto-cancels, with no progress bar or
     * pause action. Otherwise it is ongoing and shows progress. The checked JSONException from a
     * missing id is rethrown unchanged.
     */
    public static final Notification buildNotification(Context context, JSONObject jSONObject, boolean z) {
        try {
            boolean z2 = false;
            Intent flags = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent activity = PendingIntent.getActivity(context, 0, flags, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Only a null record gives "queued". A record without a state yields an empty string.
            // Both, like any unknown state, keep the default message.
            String str = jSONObject != null ? jSONObject.optString("state") : null;
            if (str == null) {
                str = "queued";
            }
            String str2 = "正在上传已确认的密文文件，可切换应用";
            switch (str) {
                case "paused":
                    str2 = "上传已暂停，本机密文与进度保留";
                    break;
                case "blocked":
                    str2 = "上传需要处理，请打开轻舟查看";
                    break;
                case "waiting_network":
                    str2 = "等待网络，系统允许时自动续传";
                    break;
                case "duplicate":
                    str2 = "已关联原任务，不重复上传或整理";
                    break;
                case "uploaded":
                    str2 = "上传完成，录音将在 Mac 在线时继续整理";
                    break;
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "bellevo_uploads_v1");
            builder.setSmallIcon(android.R.drawable.stat_sys_upload);
            builder.setContentTitle("轻舟 · 后台上传");
            builder.setContentText(str2);
            builder.setContentIntent(activity);
            builder.setOngoing(!z);
            builder.setOnlyAlertOnce(true);
            builder.setAutoCancel(z);
            builder.setCategory("progress");
            if (!z) {
                long loaded;
                if (jSONObject != null) {
                    // Prefers transferredLoaded, falls back to loaded, then to 0.
                    loaded = jSONObject.optLong("transferredLoaded", jSONObject.optLong("loaded"));
                } else {
                    loaded = 0L;
                }
                long total = jSONObject != null ? jSONObject.optLong("total") : 0L;
                if (total == 0L) {
                    z2 = true;
                }
                // A total of 0 gives an indeterminate bar. Otherwise the percent is computed, so
                // 512 of 2048 shows 25.
                builder.setProgress(100, total > 0L ? (int) (loaded * 100 / total) : 0, z2);
                if (jSONObject != null) {
                    Intent action = new Intent(context, NativeUploadActionReceiver.class).setAction("ai.branefen.bellevo.UPLOAD_PAUSE");
                    Intent putExtra = action.putExtra("id", jSONObject.getString("id"));
                    // The request code comes from the id's hash, so each task's pause intent
                    // normally gets its own PendingIntent.
                    builder.addAction(0, "暂停上传", PendingIntent.getBroadcast(context, jSONObject.getString("id").hashCode(), putExtra, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                }
            }
            return builder.build();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Creates the channel first so that it can be looked up. On API 33 and above the runtime
     * permission is also required. An app with notifications disabled, or a channel set to
     * IMPORTANCE_NONE, returns false.
     */
    public static final boolean canPostNotifications(Context context) {
        NativeUploadScheduler.createChannel(context);
        int sdkInt = Build.VERSION.SDK_INT;
        if ((sdkInt < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) && NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            if (sdkInt >= Build.VERSION_CODES.O) {
                NotificationChannel channel = context.getSystemService(NotificationManager.class).getNotificationChannel("bellevo_uploads_v1");
                if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Bit 2 of mask drops the record, which gives the default text with no pause action. The
     * ongoing form is always built.
     */
    public static final Notification buildNotificationFor(Context context, JSONObject jSONObject, int mask) {
        return buildNotification(context, (mask & 2) != 0 ? null : jSONObject, false);
    }

    // Rethrows checked JSON exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked under erasure, so the original throwable propagates unchanged. The
        // return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
