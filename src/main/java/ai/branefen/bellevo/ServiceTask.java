/*
 * Runs one of three jobs chosen by kind: a download pass for a NativeDownloadJobService (0), an
 * upload pass for a NativeUploadJobService (1), or, for any other kind, loading a URL with headers
 * into a RustWebView. The untyped owner, payload and extra fields are cast differently in each
 * branch, so callers must pass objects of the matching types for the kind they choose. Both job
 * branches run the transfer and may post a completion notification. Unless the stop flag was set,
 * they then call jobFinished, asking for a reschedule when work remains.
 */
package ai.branefen.bellevo;

import android.app.NotificationManager;
import android.app.job.JobParameters;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.internal.Ref;
import org.json.JSONObject;

public final class ServiceTask implements Runnable {
  /**
   * Selects the branch in run: 0 and 1 are the job branches, and every other value loads a URL.
   */
  public final int kind;
  public final Object owner, extra;
  public final Serializable payload;

  public ServiceTask(
      final Object serviceRef,
      final Serializable payload,
      final Object extra,
      final int mode) {
    kind = mode;
    owner = serviceRef;
    this.payload = payload;
    this.extra = extra;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0 -> {
        final var runnerRef = (NativeDownloadJobService) owner;
        final var stopRef = (AtomicBoolean) payload;
        final var jobRef = (JobParameters) extra;
        final var notificationStartedRef = new AtomicBoolean(false);
        final var notificationRef =
                new NativeDownloadNotices(
                        new DownloadJobNotice(runnerRef, stopRef));

        // Proceeds only if this task's stop flag is the very object the service currently holds as
        // cancelled, so a task from an older job does nothing but close its notices.
        if (runnerRef.cancelled == stopRef) {
          final var observerRef = runnerRef.pendingNotices;
          do {
            // Claims the shared pendingNotices slot; the loop retries only while the slot is
            // empty, and gives up once another notice holds it.
            if (observerRef.compareAndSet(null, notificationRef)) {
              try {
                // Without notification permission the download is blocked instead of run, and the
                // finally block still runs.
                if (!NativeDownloadScheduler.canPostNotifications(runnerRef)) {
                  NativeDownloadScheduler.blockForNotifications(runnerRef);
                } else {
                  NativeDownloadRunner.INSTANCE.downloadFile(
                          NativeUploadQueue.storeDir(runnerRef),
                          stopRef,
                          180000L,
                          new DownloadProgressSignal(
                                  notificationStartedRef,
                                  notificationRef));
                }
              } catch (Exception ignored) {
              } finally {
                notificationRef.close();
                AtomicReference atomicReference = runnerRef.pendingNotices;
                // Clears the slot only if it still holds this notice, spinning while the compare
                // fails but the value still matches.
                while (!atomicReference.compareAndSet(notificationRef, null)
                        && atomicReference.get() == notificationRef) {
                }
                try {
                  if (runnerRef.cancelled == stopRef
                          && !stopRef.get()
                          && notificationStartedRef.get()
                          && NativeDownloadScheduler.canPostNotifications(runnerRef)) {
                    runnerRef.getSystemService(NotificationManager.class)
                            .notify(6043, NativeDownloadScheduler.buildNotification(runnerRef, true));
                  }
                } catch (Exception ignored) {
                }

                // After a stop request, jobFinished is skipped.
                if (!stopRef.get()) {
                  boolean needsReschedule;
                  try {
                    needsReschedule =
                            !NativeDownloadRunner
                                    .listRunnableItems(
                                            NativeUploadQueue.storeDir(runnerRef))
                                    .isEmpty();
                  } catch (Exception fetchException) {
                    // If the pending items cannot be listed, the task assumes work remains and
                    // asks for a reschedule.
                    needsReschedule = true;
                  }

                  runnerRef.jobFinished(jobRef, needsReschedule);
                }
              }
              return;
            }
          } while (observerRef.get() == null);
        }
        notificationRef.close();
      }

      case 1 -> {
        NativeUploadJobService recipient = (NativeUploadJobService) owner;
        AtomicBoolean shutdown = (AtomicBoolean) payload;
        JobParameters params = (JobParameters) extra;
        Ref.ObjectRef resultHolder = new Ref.ObjectRef();
        try {
          if (!NativeUploadScheduler.canPostNotifications(recipient)) {
            NativeUploadScheduler.blockUploadsForBackground(recipient);
          } else {
            NativeUploadRunner.run(
                    NativeUploadQueue.storeDir(recipient),
                    shutdown,
                    180000L,
                    false,
                    new UploadProgressCallback(resultHolder, shutdown, recipient));
          }
        } catch (Exception ignored) {
        } finally {
          // Locking the service and comparing jobParams by identity lets only the task for the
          // current job clear it and finish that job.
          synchronized (recipient) {
            if (recipient.jobParams == params) {
              recipient.jobParams = null;
              try {
                // Posts a notice only when no stop was requested and resultHolder holds a result,
                // which is cast to JSONObject.
                if (!shutdown.get()
                        && resultHolder.element != null
                        && NativeUploadScheduler.canPostNotifications(recipient)) {
                  recipient.getSystemService(NotificationManager.class)
                          .notify(
                                  6041,
                                  NativeUploadScheduler.buildNotification(
                                          recipient, (JSONObject) resultHolder.element, true));
                }
              } catch (Exception ignored) {
              }
              if (!shutdown.get()) {
                // Starts as true, so a failed listing still requests a reschedule.
                boolean retriesRemaining = true;
                try {
                  retriesRemaining =
                          !NativeUploadRunner
                                  .listActiveRecords(NativeUploadQueue.storeDir(recipient))
                                  .isEmpty();
                } catch (Exception ignored) {
                }
                recipient.jobFinished(params, retriesRemaining);
              }
            }
          }
        }
      }

      // Any kind other than 0 or 1 loads payload as the URL, with extra as the header map.
      default -> {
        var recipient = (RustWebView) owner;
        final var url = (String) payload;
        final var headers = (Map<String, String>) extra;
        recipient.loadUrl(url, headers);
      }
    }
  }
}
