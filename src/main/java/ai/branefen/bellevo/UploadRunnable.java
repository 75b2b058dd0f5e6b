package ai.branefen.bellevo;

import android.app.NotificationManager;
import android.app.Service;
import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Download-side lambdas: kind 0 runs queued downloads on NativeDownloadService's thread, kind 2
 * runs one NativeDownloadNotices update, and any other kind (3) is the request watchdog that
 * disconnects a connection.
 */
public final class UploadRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public UploadRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final NativeDownloadService service = (NativeDownloadService) target;
                // Set by the first emitted task, so a finished notice follows only a run that did
                // something.
                final AtomicBoolean emitted = new AtomicBoolean(false);
                final NativeDownloadNotices notices =
                        new NativeDownloadNotices(new DownloadNoticeRefresh(service));
                service.notices.set(notices);
                try {
                    if (!NativeDownloadScheduler.canPostNotifications(service)) {
                        NativeDownloadScheduler.blockForNotifications(service);
                    } else {
                        // Downloads stop once service.cancelled is set.
                        NativeDownloadRunner.downloadFile(NativeUploadQueue.storeDir(service), service.cancelled,
                                1500000L, new DownloadTaskCallback(emitted, notices));
                    }
                } catch (Exception ignored) {
                } finally {
                    // Only this run's notices are cleared; close waits out a running update.
                    service.notices.compareAndSet(notices, null);
                    notices.close();
                    // Leftover downloads get a follow-up job; a scheduling failure must not skip
                    // releasing the wake lock or stopping the service.
                    try {
                        NativeDownloadScheduler.scheduleJob(service);
                    } catch (Exception ignored) {
                    }
                    service.releaseWakeLock();
                    // 6042 is removed before the finished notice is posted.
                    service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                    try {
                        if (!service.cancelled.get() && emitted.get()
                                && NativeDownloadScheduler.canPostNotifications(service)) {
                            service.getSystemService(NotificationManager.class)
                                    .notify(6043, NativeDownloadScheduler.buildNotification(service, true));
                        }
                    } catch (Exception ignored) {
                    }
                    service.stopSelf();
                }
                return;
            }
            case 2: {
                final NativeDownloadNotices notices = (NativeDownloadNotices) target;
                synchronized (notices.lock) {
                    // A closed notices object runs nothing; clearing the pending future lets the
                    // next update be scheduled.
                    notices.pendingFuture = null;
                    if (notices.closed) return;
                    notices.updating = true;
                    notices.lastNoticeTime = SystemClock.elapsedRealtime();
                }
                try {
                    notices.callback.invoke();
                } catch (Exception ignored) {
                } finally {
                    synchronized (notices.lock) {
                        notices.updating = false;
                        // Wakes a close() waiting for this update to finish.
                        notices.lock.notifyAll();
                    }
                }
                return;
            }
            default: {
                ((HttpURLConnection) target).disconnect();
                return;
            }
        }
    }
}
