package ai.branefen.bellevo;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import androidx.lifecycle.p_2;
import androidx.lifecycle.u_2;
import androidx.lifecycle.w_2;

import compat.ForegroundStarter;

import holder.ValueHolder;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

// Обёртка лямбд для NativeUploadService.onStartCommand, отключения HTTP-запроса
// и запуска NativeUploadService из активной activity.
public final class UploadServiceTask implements Runnable {
    public final int kind;
    public final Object target;

    public UploadServiceTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        int k = this.kind;
        final Object target = this.target;
        // kind 0 runs queued uploads in the service, kind 1 disconnects a connection, and any
        // other kind starts NativeUploadService from an activity.
        switch (k) {
            case 0: {
                final NativeUploadService service = (NativeUploadService) target;
                final ValueHolder lastError = new ValueHolder(1);
                try {
                    if (!NativeUploadScheduler.canPostNotifications(service)) {
                        NativeUploadScheduler.markUploadsBlocked(service);
                    } else {
                        AtomicBoolean stopRequested = service.stopRequested;
                        // Uploads stop once service.stopRequested is set.
                        NativeUploadRunner.runUploads(NativeUploadQueue.mediaStoreDir(service), stopRequested, 1500000L,
                                new NativeUploadService$onStartCommand$2$1(lastError, service));
                    }
                } catch (Exception ignored) {
                } finally {
                    // Runs on every exit, so leftover uploads get a follow-up job. A scheduling
                    // failure must not skip releasing the wake lock or stopping the service.
                    try {
                        NativeUploadScheduler.scheduleUploadJob(service);
                    } catch (Exception ignored) {
                    }
                    service.releaseWakeLock();
                    // 1 is STOP_FOREGROUND_REMOVE, so the foreground notification is removed
                    // before any error notification 6041 is posted.
                    service.stopForeground(1);
                    try {
                        JSONObject err = (JSONObject) lastError.value;
                        if (err != null && NativeUploadScheduler.canPostNotifications(service)) {
                            service.getSystemService(NotificationManager.class)
                                    .notify(6041, NativeUploadScheduler.buildNotification(service, err, true));
                        }
                    } catch (Exception ignored) {
                    }
                    // Stops the service last, after cleanup and the error notification.
                    service.stopSelf();
                }
                return;
            }
            case 1: {
                ((HttpURLConnection) target).disconnect();
                return;
            }
            default: {
                Activity activity = (Activity) target;
                u_2 owner;
                // An activity that is not a u_2 never starts the service.
                if (activity instanceof u_2) {
                    owner = (u_2) activity;
                } else {
                    owner = null;
                }

                if (owner == null) {
                    return;
                }

                w_2 lifecycle = owner.e();
                p_2 state = null;
                if (lifecycle != null) {
                    state = lifecycle.c;
                }

                // Сервис запускается только из activity, находящейся в состоянии RESUMED.
                if (state == null || state.compareTo(p_2.RESUMED) < 0) {
                    return;
                }

                try {
                    Intent intent = new Intent(activity, NativeUploadService.class);

                    // API 26 and later go through ForegroundStarter; older versions use plain
                    // startService. Start failures are swallowed.
                    if (Build.VERSION.SDK_INT >= 26) {
                        ForegroundStarter.start(activity, intent);
                        return;
                    }

                    activity.startService(intent);
                } catch (Exception ignored) {
                }
                return;
            }
        }
    }
}
