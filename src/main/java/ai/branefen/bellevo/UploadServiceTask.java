/*
 * Groups three deferred actions by kind: kind 0 runs a foreground upload pass for
 * NativeUploadService, kind 1 disconnects an HttpURLConnection, and any other kind starts
 * NativeUploadService from an activity. The upload pass shares the service's stopRequested flag
 * with NativeUploadRunner, refreshes progress notification 6040 on each reported task, and hands
 * off to the scheduled job if notifications become disallowed. Its finally block schedules the
 * upload job, releases the wake lock, drops the foreground notification, posts the last task as
 * notification 6041 when allowed, and stops the service.
 */
package ai.branefen.bellevo;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.internal.Ref;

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
        switch (k) {
            case 0: {
                final NativeUploadService service = (NativeUploadService) target;
                // Latest task reported by the runner
                final Ref.ObjectRef lastError = new Ref.ObjectRef();
                try {
                    if (!NativeUploadScheduler.canPostNotifications(service)) {
                        NativeUploadScheduler.blockUploadsForBackground(service);
                    } else {
                        // The same AtomicBoolean is handed to the runner and checked in the
                        // callback, so setting it from either side ends the pass.
                        AtomicBoolean stopRequested = service.stopRequested;
                        // Uploads stop once service.stopRequested is set.
                        // The service preempts a running background job.
                        NativeUploadRunner.run(NativeUploadQueue.storeDir(service), stopRequested, 1500000L, true,
                                task -> {
                                    // Every reported task overwrites the holder, so the finally
                                    // block sees only the latest one.
                                    lastError.element = task;
                                    if (!stopRequested.get()) {
                                        if (!NativeUploadScheduler.canPostNotifications(service)) {
                                            // Losing notification permission mid-run sets the stop
                                            // flag and schedules the upload job instead of
                                            // updating the progress notification.
                                            stopRequested.set(true);
                                            NativeUploadScheduler.scheduleUploadJob(service);
                                        } else {
                                            service.getSystemService(NotificationManager.class)
                                                    .notify(6040, NativeUploadScheduler.buildNotification(service, task, false));
                                        }
                                    }
                                    // The runner takes a Kotlin function, so the lambda must
                                    // return Unit.
                                    return Unit.INSTANCE;
                                });
                    }
                } catch (Exception ignored) {
                } finally {
                    try {
                        // Scheduling is attempted on every exit from the pass, and its failure
                        // does not stop the remaining cleanup.
                        NativeUploadScheduler.scheduleUploadJob(service);
                    } catch (Exception ignored) {
                    }
                    service.releaseWakeLock();
                    // The foreground notification is removed
                    // before any error notification 6041 is posted.
                    service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                    try {
                        JSONObject err = (JSONObject) lastError.element;
                        if (err != null && NativeUploadScheduler.canPostNotifications(service)) {
                            service.getSystemService(NotificationManager.class)
                                    .notify(6041, NativeUploadScheduler.buildNotification(service, err, true));
                        }
                    } catch (Exception ignored) {
                    }
                    // stopSelf runs last, after both notifications are settled.
                    service.stopSelf();
                }
                return;
            }
            case 1: {
                ((HttpURLConnection) target).disconnect();
                return;
            }
            default: {
                // Default kind: target is the activity the service is started from.
                Activity activity = (Activity) target;
                LifecycleOwner owner;
                // An activity that is not a LifecycleOwner never starts the service.
                if (activity instanceof LifecycleOwner) {
                    owner = (LifecycleOwner) activity;
                } else {
                    owner = null;
                }

                if (owner == null) {
                    return;
                }

                // A null lifecycle leaves state null, which is treated like a non-resumed
                // activity.
                Lifecycle lifecycle = owner.getLifecycle();
                Lifecycle.State state = null;
                if (lifecycle != null) {
                    state = lifecycle.getCurrentState();
                }

                // Сервис запускается только из activity, находящейся в состоянии RESUMED.
                if (state == null || state.compareTo(Lifecycle.State.RESUMED) < 0) {
                    // STARTED or CREATED compare below RESUMED, so an activity that is only
                    // visible returns here without starting anything.
                    return;
                }

                try {
                    Intent intent = new Intent(activity, NativeUploadService.class);

                    // API 26 and later go through ContextCompat.startForegroundService; older versions use plain
                    // startService. Start failures are swallowed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(activity, intent);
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
