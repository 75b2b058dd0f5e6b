/*
 * Runs one of several small jobs chosen by an integer kind, with two untyped arguments that each
 * branch casts to the types it needs. Kind 2 copies a shared content Uri into an owner-only
 * directory under the app's data directory. It records progress in a per-share JSON state file and
 * in a shared in-memory set of active handles. Kind 3 schedules the upload job and may start
 * upload work on an activity's UI thread, and kind 4 loads a URL into a WebView. Checked
 * exceptions escape run unchanged through sneakyThrow.
 */
package app.bellevo.task;

import ai.branefen.bellevo.NativeMediaFiles;
import ai.branefen.bellevo.NativeMediaImporter;
import ai.branefen.bellevo.NativeMediaInbox;
import ai.branefen.bellevo.NativeUploadQueue;
import ai.branefen.bellevo.NativeUploadRunner;
import ai.branefen.bellevo.NativeUploadScheduler;
import ai.branefen.bellevo.UploadServiceTask;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class TaskRunnable implements Runnable {
    /**
     * Picks the switch branch; a first or second of the wrong type for that kind fails its cast
     * with ClassCastException, which run rethrows.
     */
    public final int kind;
    public final Object first;
    public final Object second;


    /**
     * Callers pair kind with matching arguments: 2 takes Context and Uri, 3 takes Context and
     * Activity, 4 takes WebView and String, and the default takes a Runnable as second.
     */
    public TaskRunnable(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            switch (kind) {
                // Kinds 0 and 1 and the default case belong to lambdas of other libraries
                // (TypefaceCallback, ShareTarget, SharedFileRecord, MediaImportTask,
                // ReleasableTask, MediaConstants) that this program does not hold; their lines
                // that name those classes stay as comments. The program uses kind 2.
                case 0:
                    // ((TypefaceCallback) first).apply((Typeface) second);
                    return;
                case 1:
                    // ShareTarget shareTarget = (ShareTarget) first;
                    // SharedFileRecord sharedFile = (SharedFileRecord) second;
                    // int mediaCode = MediaConstants.code;
                    // shareTarget.dispatcher.post(new MediaImportTask(sharedFile, shareTarget));
                    return;
                case 2:
                    final Context context = (Context) first;
                    final Uri sourceUri = (Uri) second;

                    File mediaRoot = new File(context.getApplicationInfo().dataDir, "native-media");
                    // The mkdirs result is ignored, so an existing directory is fine;
                    // getCanonicalFile on the next line can throw IOException outside the inner
                    // try blocks.
                    mediaRoot.mkdirs();
                    final File sharedStoreDir = mediaRoot.getCanonicalFile();
                    // Each pair first clears the bit for everyone and then sets it for the owner
                    // only, leaving the directory readable, writable and searchable by the owner
                    // alone.
                    sharedStoreDir.setReadable(false, false);
                    sharedStoreDir.setReadable(true, true);
                    sharedStoreDir.setWritable(false, false);
                    sharedStoreDir.setWritable(true, true);
                    sharedStoreDir.setExecutable(false, false);
                    sharedStoreDir.setExecutable(true, true);

                    // A fresh random UUID serves as shareId, handle and state file prefix, e.g.
                    // "<uuid>.shared.json", so concurrent shares never share a file.
                    String uuid = UUID.randomUUID().toString();
                    Intrinsics.checkNotNullExpressionValue(uuid, "toString(...)");
                    final String handle = uuid;

                    final ConcurrentHashMap.KeySetView activeHandles = NativeMediaInbox.activeImports;
                    // Added before any file is written and removed only in the finally at 112, so
                    // the handle stays in the shared set for the whole import, failed or not.
                    activeHandles.add(handle);

                    final File stateFile = new File(sharedStoreDir, handle.concat(".shared.json"));
                    String receivedAt = NativeMediaFiles.currentTimestamp();

                    JSONObject record = new JSONObject()
                            .put("shareId", handle)
                            .put("handle", handle)
                            .put("receivedAt", receivedAt);

                    try {
                        // The importing status goes on a copy, so record holds no status until the
                        // outcome is known; it is written before the import so readers see
                        // "importing" while the copy runs.
                        JSONObject importingState = new JSONObject(record.toString()).put("status", "importing");
                        Intrinsics.checkNotNullExpressionValue(importingState, "put(...)");
                        NativeMediaFiles.writeJsonAtomically(stateFile, importingState);
                        JSONObject imported = NativeMediaImporter.importUri(context, sharedStoreDir, sourceUri, handle);

                        Iterator<String> keys = imported.keys();
                        Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
                        while (keys.hasNext()) {
                            String next = keys.next();
                            // Importer keys overwrite same-named record keys; status is set
                            // afterward, so it ends as "ready" even if the importer returned a
                            // status.
                            record.put(next, imported.get(next));
                        }
                        record.put("status", "ready");
                    } catch (Exception e) {
                        // put returns the same object, so failedState is record itself; a null
                        // exception message falls back to the fixed text below.
                        JSONObject failedState = record.put("status", "failed");
                        String message = e.getMessage();
                        if (message == null) {
                            message = "\u5171\u4eab\u6587\u4ef6\u65e0\u6cd5\u8bfb\u53d6\uff0c\u8bf7\u91cd\u65b0\u5206\u4eab";
                        }
                        failedState.put("error", message);
                    }

                    try {
                        Intrinsics.checkNotNull(record);
                        // Replaces the importing state with the final record; a failure here is
                        // ignored, and the handle is still removed.
                        NativeMediaFiles.writeJsonAtomically(stateFile, record);
                    } catch (Exception ignored) {
                    } finally {
                        activeHandles.remove(handle);
                    }
                    return;
                case 3:
                    final Context uploadContext = (Context) first;
                    final Activity activity = (Activity) second;
                    Intrinsics.checkNotNullParameter(activity, "$activity");
                    try {
                        Intrinsics.checkNotNull(uploadContext);
                        // Without notification permission, uploads are blocked and the job is
                        // scheduled, then it returns without looking at the queue.
                        if (!NativeUploadScheduler.canPostNotifications(uploadContext)) {
                            NativeUploadScheduler.blockUploadsForBackground(uploadContext);
                            NativeUploadScheduler.scheduleUploadJob(uploadContext);
                            return;
                        }
                        // With permission, the job is scheduled first, and the UI-thread task runs
                        // only when the queue directory holds active records.
                        NativeUploadScheduler.scheduleUploadJob(uploadContext);
                        if (!NativeUploadRunner.listActiveRecords(NativeUploadQueue.storeDir(uploadContext)).isEmpty()) {
                            activity.runOnUiThread(new UploadServiceTask(2, activity));
                            return;
                        }
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                case 4:
                    WebView view = (WebView) first;
                    String url = (String) second;
                    Intrinsics.checkNotNullParameter(view, "$view");
                    Intrinsics.checkNotNullParameter(url, "$it");
                    // The URL is passed through unchanged.
                    view.loadUrl(url);
                    return;
                default:
                    // Any kind other than 0 to 4 lands here.
                    // final ReleasableTask releasableTask = (ReleasableTask) first;
                    Runnable runnable = (Runnable) second;
                    // releasableTask.getClass();
                    try {
                        runnable.run();
                        return;
                    } finally {
                        // Release runs even when the wrapped runnable throws.
                        // releasableTask.release();
                    }
            }
        } catch (Throwable thrown) {
            // Catches checked exceptions such as IOException from getCanonicalFile or
            // JSONException from the record puts and rethrows them without wrapping.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions from the file and JSON calls unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown as is; the
        // declared return type only lets callers write throw sneakyThrow(...), and the method
        // never returns.
        throw (T) thrown;
    }
}
