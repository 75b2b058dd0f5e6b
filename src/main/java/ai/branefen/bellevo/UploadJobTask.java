/*
 * Runs a deferred unit of work chosen by kind: kind 0 carries out a background upload pass for
 * NativeUploadJobService, and any other kind loads a URL with extra headers into a RustWebView. In
 * the upload path the service, a cancellation flag and the JobParameters arrive through the
 * target, argument and extra fields and are cast back here. The pass either blocks uploads when
 * notifications cannot be posted or runs NativeUploadRunner over the queue's store directory, then
 * posts any stored error as notification 6041 and, unless cancelled, reports the job finished.
 */
package ai.branefen.bellevo;

import android.app.NotificationManager;
import android.app.job.JobParameters;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

// Обёртка лямбд для NativeUploadJobService.onStartJob и загрузки URL с заголовками в RustWebView.
public final class UploadJobTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Serializable argument;
    public final Object extra;

    public UploadJobTask(Object target, Serializable argument, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public final void run() {
        int k = this.kind;
        final Object extra = this.extra;
        final Serializable argument = this.argument;
        final Object target = this.target;
        switch (k) {
            case 0: {
                final NativeUploadJobService service = (NativeUploadJobService) target;
                final AtomicBoolean cancelled = (AtomicBoolean) argument;
                final JobParameters jobParams = (JobParameters) extra;
                // Stays true when the active-record check itself throws, so a failed lookup asks
                // for a retry.
                boolean retry = true;
                // Passed to UploadProgressCallback and read afterwards as the JSON to report; if
                // nothing is stored in it, no error notification is posted.
                final Ref.ObjectRef lastError = new Ref.ObjectRef();
                try {
                    if (!NativeUploadScheduler.canPostNotifications(service)) {
                        NativeUploadScheduler.blockUploadsForBackground(service);
                    } else {
                        NativeUploadRunner.run(NativeUploadQueue.storeDir(service), cancelled, 180000L, false,
                                new UploadProgressCallback(lastError, cancelled, service));
                    }
                } catch (Throwable th) {
                    try {
                        JSONObject err = (JSONObject) lastError.element;
                        if (err != null && NativeUploadScheduler.canPostNotifications(service)) {
                            service.getSystemService(NotificationManager.class)
                                    .notify(6041, NativeUploadScheduler.buildNotification(service, err, true));
                        }
                    } catch (Exception ignored) {
                    }
                    if (!cancelled.get()) {
                        try {
                            // Retry is requested while any active records remain: one queued
                            // record left gives true, an empty list gives false.
                            retry = !NativeUploadRunner.listActiveRecords(NativeUploadQueue.storeDir(service)).isEmpty();
                        } catch (Exception ignored) {
                        }
                        service.jobFinished(jobParams, retry);
                    }
                    // Исключения гасятся как обычное завершение, прочие ошибки пробрасываются дальше.
                    if (th instanceof Exception) {
                        return;
                    }
                    throw th;
                }
                try {
                    JSONObject err = (JSONObject) lastError.element;
                    if (err != null && NativeUploadScheduler.canPostNotifications(service)) {
                        service.getSystemService(NotificationManager.class)
                                .notify(6041, NativeUploadScheduler.buildNotification(service, err, true));
                    }
                } catch (Exception ignored) {
                }
                // Same rule as the failure path: no jobFinished call after cancellation, and a
                // failed record lookup falls back to retrying.
                if (cancelled.get()) {
                    return;
                }
                boolean retry2;
                try {
                    retry2 = !NativeUploadRunner.listActiveRecords(NativeUploadQueue.storeDir(service)).isEmpty();
                } catch (Exception ignored) {
                    retry2 = true;
                }
                service.jobFinished(jobParams, retry2);
                return;
            }
            default: {
                ((RustWebView) target).loadUrl((String) argument, (Map) extra);
                return;
            }
        }
    }
}
