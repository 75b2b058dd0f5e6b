/*
 * Bridges webview commands to native Android work: audio recording, photos attached to recordings,
 * a shared-file inbox, external recording-source folders, file import and export, and persistent
 * upload and download queues. Most commands first resolve a store directory, which must lie inside
 * the app's data directory, and validate their arguments. The work then runs either on the UI
 * thread or on one of six single-thread executors, so work of one kind runs in order while
 * different kinds run in parallel. Picker flows span two calls: a command sets filePickerBusy and
 * launches a system activity, and the matching @ActivityCallback clears the flag and continues the
 * work. Queue commands change JSON records while holding NativeUploadQueue.lock or
 * NativeDownloadQueue.lock, and only after releasing it do they nudge the runners and schedulers.
 */
package ai.branefen.bellevo;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ext.SdkExtensions;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.AtomicFile;
import android.util.Pair;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import app.tauri.annotation.ActivityCallback;
import app.tauri.annotation.Command;
import app.tauri.annotation.Permission;
import app.tauri.annotation.PermissionCallback;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 录音、共享 Inbox、文件导入导出与传输队列相关命令。 */
@TauriPlugin(permissions = {
    @Permission(alias = "microphone", strings = {"android.permission.RECORD_AUDIO"}),
    @Permission(alias = "notifications", strings = {"android.permission.POST_NOTIFICATIONS"})
})
public final class NativeMediaPlugin extends Plugin {
    // Host activity. It supplies the content resolver, UI-thread dispatch, permission checks,
    // package name and data directory, and it is the context the recording service is started
    // from.
    public final Activity activity;
    // Runs file import and export, shared-inbox reads and deletes, and recording-source scans,
    // imports and removals one at a time; saveImage on Q and above is also queued here.
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    // Runs RecordingPhotoTask work, so copies of picked or captured photos are handled one after
    // another on a thread of their own.
    public final ExecutorService photoExecutor = Executors.newSingleThreadExecutor();
    // Every upload-queue command reaches this single thread through runOnUploadThread, so they run
    // in submission order; the static NativeUploadQueue.lock is still taken around multi-step
    // record updates.
    public final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();
    // Every download-queue command reaches this single thread through runOnDownloadThread;
    // NativeDownloadQueue.lock is still taken around multi-step task updates.
    public final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
    // Runs only the shortcut peek and acknowledge commands, keeping them off the I/O and queue
    // threads.
    public final ExecutorService shortcutExecutor = Executors.newSingleThreadExecutor();
    // Runs FolderPickTask after a folder is chosen in pickFolder's tree picker.
    public final ExecutorService folderExecutor = Executors.newSingleThreadExecutor();
    // True while a system picker launched by this plugin is open. Every picker command rejects a
    // second launch with file_picker_busy, and every matching callback clears the flag before
    // doing anything else, so only one picker result is outstanding at a time.
    public boolean filePickerBusy;
    // Set by startRecording before the launch or the permission request. Here it is cleared only
    // on failure paths, and while it is set a further start fails with recording_start_pending.
    public boolean startPending;
    // Stays true after a successful folder pick while FolderPickTask runs. pickFolder refuses to
    // open while it is set, and folderPicked clears it itself only when the pick is cancelled or
    // returns no URI.
    public boolean folderPickerActive;

    public NativeMediaPlugin(Activity activity) { super(activity); this.activity = activity; }

    // The store path and archiveHandle are validated before the flags are set, so a bad argument
    // throws without leaving the picker locked. The tree intent asks only for read and prefix
    // grants, not a persistable grant, unlike addRecordingSource.
    @Command public final void pickFolder(Invoke invoke) {
        runOnUi(invoke, () -> {
            try {
            if (filePickerBusy || folderPickerActive) throw new IllegalStateException("file_picker_busy");
            resolveStorePath(invoke); NativeMediaFiles.requireUuid(invoke.getArgs().getString("archiveHandle"));
            filePickerBusy = true; folderPickerActive = true;
            // If building or launching the intent throws, both flags are reset before rethrowing;
            // otherwise every later pickFolder would fail with file_picker_busy.
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                startActivityForResult(invoke, intent, "folderPicked");
            } catch (Exception error) { filePickerBusy = false; folderPickerActive = false; throw error; }
            return Unit.INSTANCE;
            } catch (Throwable throwable) { throw rethrow(throwable); }
        });
    }

    // On RESULT_OK with a tree URI, the URI and the raw result go to FolderPickTask on
    // folderExecutor and folderPickerActive is left set. On cancel or a missing URI, both flags
    // are cleared and the invoke resolves with no value.
    @ActivityCallback public final void folderPicked(Invoke invoke, ActivityResult result) {
        runOnUi(invoke, () -> {
            filePickerBusy = false; Intent intent = result.getData();
            Uri treeUri = intent != null ? intent.getData() : null;
            if (result.getResultCode() == Activity.RESULT_OK && treeUri != null) {
                folderExecutor.execute(new FolderPickTask(this, invoke, treeUri, result));
            } else { folderPickerActive = false; invoke.resolve(); }
            return Unit.INSTANCE;
        });
    }

    // A null value resolves with no payload. Otherwise the JSONObject is turned into a string and
    // parsed again as a JSObject, so the response is a separate tree and later changes to value do
    // not reach it.
    public static void resolveInvoke(Invoke invoke, JSONObject value) {
        try {
            if (value == null) { invoke.resolve(); return; }
            invoke.resolve(new JSObject(value.toString()));
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Only opens the create-document picker; the bytes are copied in fileExported after the user
    // chooses a destination. The handle is checked as a UUID before the busy flag is set, a blank
    // or whitespace-only mime falls back to application/octet-stream, and the name arg becomes the
    // suggested title.
    @Command public final void exportFile(Invoke invoke) {
        runOnUi(invoke, () -> {
            try {
            if (filePickerBusy) throw new IllegalStateException("file_picker_busy");
            NativeMediaFiles.requireUuid(invoke.getArgs().getString("handle")); resolveStorePath(invoke); filePickerBusy = true;
            try {
                String mime = invoke.getArgs().getString("mime");
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .setType(isBlank(mime) ? "application/octet-stream" : mime)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_TITLE, invoke.getArgs().getString("name"));
                startActivityForResult(invoke, intent, "fileExported");
            } catch (Exception error) { filePickerBusy = false; throw error; }
            return Unit.INSTANCE;
            } catch (Throwable throwable) { throw rethrow(throwable); }
        });
    }

    // Clears the busy flag directly on the callback's thread rather than through runOnUi. Only
    // RESULT_OK with a destination URI leads to a copy on ioExecutor; every other outcome resolves
    // {saved:false}.
    @ActivityCallback public final void fileExported(Invoke invoke, ActivityResult result) throws JSONException {
        filePickerBusy = false;
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            if ((intent != null ? intent.getData() : null) != null) {
                ioExecutor.execute(new StorageActionTask(() -> {
                    try {
                        // The args are read again from the original invoke, so handle and
                        // storePath are the ones passed to exportFile, or to saveImage below Q.
                        File dataDir = resolveStorePath(invoke);
                        String handle = invoke.getArgs().getString("handle");
                        JSONObject metadata = NativeMediaFiles.readJson(NativeMediaFiles.jsonFile(dataDir, handle));
                        // Refuses the export unless the metadata says complete:true; getBoolean
                        // throws if the key is absent, which also fails the export.
                        if (!metadata.getBoolean("complete")) throw new IllegalArgumentException("file_not_complete");
                        ContentResolver resolver = activity.getContentResolver();
                        Uri target = result.getData().getData();
                        // Mode "w" opens the chosen document for writing. openOutputStream can
                        // return null, and that case is mapped to export_destination_unavailable.
                        OutputStream output = resolver.openOutputStream(target, "w");
                        if (output == null) throw new IllegalStateException("export_destination_unavailable");
                        try (OutputStream out = output;
                             FileInputStream input = new FileInputStream(NativeMediaFiles.blobFile(dataDir, handle))) {
                            // Streams the blob in 128 KiB (131072-byte) reads, counting the bytes
                            // written so the total can be checked against the metadata.
                            byte[] buffer = new byte[131072];
                            long copied = 0L;
                            for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
                                out.write(buffer, 0, read);
                                copied += read;
                            }
                            // The count is checked before flushing. For example, a 1,000-byte blob
                            // whose metadata says byteLength 1,024 fails with file_size_changed
                            // instead of reporting success.
                            if (copied != metadata.getLong("byteLength")) throw new IllegalArgumentException("file_size_changed");
                            out.flush();
                        }
                        // Reached only after try-with-resources has closed both streams without
                        // error, so saved:true means every byte was written and the count matched.
                        resolveInvoke(invoke, new JSONObject().put("saved", true));
                        return Unit.INSTANCE;
                    } catch (Throwable throwable) {
                        throw rethrow(throwable);
                    }
                }, this, invoke, 4));
                return;
            }
        }
        resolveInvoke(invoke, new JSONObject().put("saved", false));
    }

    // Below Android Q (API 29) it reuses the exportFile picker flow with the same args. On Q and
    // above it hands the invoke to MediaPluginTask with selector 2 on ioExecutor, without any
    // picker.
    @Command public final void saveImage(Invoke invoke) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { exportFile(invoke); return; }
        ioExecutor.execute(new MediaPluginTask(this, invoke, 2));
    }

    // Validates a client-built transfer descriptor and its local encrypted chunks, then creates a
    // persistent upload record, or reuses an existing one for the same id. The descriptor is
    // rebuilt with known fields only and fingerprinted together with the chunk list, server and
    // vault. Any later enqueue of the same id must match that fingerprint, and only the token may
    // change. New records get every chunk checked for size, completeness and header, a per-chunk
    // SHA-256, and a pin file per chunk handle before the record is saved.
    @Command public final void enqueueUpload(Invoke invoke) {
        runOnUploadThread(invoke, () -> {
            try {
                File dataDir = resolveStorePath(invoke); JSObject input = invoke.getArgs(); JSONObject enqueued;
                // The existence check, chunk validation, pins and record save all happen while
                // holding NativeUploadQueue.lock, so they do not interleave with other code that
                // takes the same lock.
                synchronized (NativeUploadQueue.lock) {
                    // The caller must pass submitted:true explicitly; optBoolean defaults to
                    // false, so a missing key is rejected too.
                    if (!input.optBoolean("submitted", false)) throw new IllegalArgumentException("transfer_submission_required");
                    JSONObject descriptor = input.getJSONObject("descriptor"); String id = descriptor.getString("id"); NativeMediaFiles.requireUuid(id);
                    String server = input.getString("destination"); NativeUploadQueue.validateServer(server); String vault = input.getString("vaultId");
                    NativeUploadQueue.validateVaultId(vault); String token = input.getString("serverToken"); NativeUploadQueue.validateToken(token);
                    String kind = descriptor.getString("kind"); long byteLength = descriptor.getLong("byteLength");
                    // Sizes must satisfy 1 ≤ byteLength < 2,000,000,000, with chunkSize fixed at
                    // 8,388,608 (8 MiB) and chunkCount equal to the rounded-up quotient. For
                    // example, byteLength 20,000,000 gives (20,000,000 + 8,388,607) / 8,388,608 =
                    // 3 chunks.
                    if (!Arrays.asList("recording", "transfer").contains(kind) || byteLength < 1L || byteLength >= 2000000000L
                            || descriptor.getLong("chunkSize") != 8388608L
                            || descriptor.getInt("chunkCount") != (int) ((byteLength + 8388607L) / 8388608L))
                        throw new IllegalArgumentException("invalid_transfer_descriptor");
                    // encryptedMetadata is capped at 65,536 characters and must match the whole
                    // lbtm1 pattern: a prefix, a 16-character URL-safe segment, then a non-empty
                    // URL-safe segment.
                    String metadata = descriptor.getString("encryptedMetadata"); if (metadata.length() > 65_536
                            || !Pattern.compile("lbtm1\\.[A-Za-z0-9_-]{16}\\.[A-Za-z0-9_-]+").matcher(metadata).matches())
                        throw new IllegalArgumentException("invalid_transfer_descriptor");
                    // Recordings need a positive endedAt. optLong returns 0 for a missing key, so
                    // an absent endedAt fails here as well.
                    if ("recording".equals(kind) && descriptor.optLong("endedAt") <= 0) throw new IllegalArgumentException("invalid_transfer_descriptor");
                    if (descriptor.has("dedupToken") && !Pattern.compile("lbrd1\\.[A-Za-z0-9_-]{43}").matcher(descriptor.getString("dedupToken")).matches())
                        throw new IllegalArgumentException("invalid_recording_dedup_token");
                    // Only these fields are carried forward. Any other descriptor keys are dropped
                    // from the stored record and from the fingerprint, and chunkSize is written as
                    // the constant rather than the caller's value.
                    JSONObject normalized = new JSONObject().put("id", id).put("kind", kind).put("byteLength", byteLength)
                        .put("chunkSize", 8388608L).put("chunkCount", descriptor.getInt("chunkCount")).put("encryptedMetadata", metadata);
                    if ("recording".equals(kind)) normalized.put("endedAt", descriptor.getLong("endedAt"));
                    if (descriptor.has("dedupToken")) normalized.put("dedupToken", descriptor.getString("dedupToken"));
                    // There must be exactly one chunk entry per expected chunk; a shorter or
                    // longer array is reported as transfer_local_chunk_missing.
                    JSONArray chunks = input.getJSONArray("chunks"); if (chunks.length() != normalized.getInt("chunkCount")) throw new IllegalArgumentException("transfer_local_chunk_missing");
                    JSONArray normalizedChunks = new JSONArray(); Set<String> handles = new LinkedHashSet<>();
                    for (int i = 0; i < chunks.length(); i++) {
                        // Each entry's index must equal its position and each handle must be a
                        // UUID used only once. For example,
                        // [{index:0,handle:A},{index:1,handle:A}] fails on the second add to the
                        // set.
                        JSONObject chunk = chunks.getJSONObject(i); if (chunk.getInt("index") != i) throw new IllegalArgumentException("invalid_upload_chunks");
                        String handle = chunk.getString("handle"); NativeMediaFiles.requireUuid(handle); if (!handles.add(handle)) throw new IllegalArgumentException("invalid_upload_chunks");
                        normalizedChunks.put(new JSONObject().put("index", i).put("handle", handle));
                    }
                    // The token is left out of the fingerprint, so re-enqueueing the same transfer
                    // with a refreshed token matches the stored record, while any change to the
                    // descriptor, chunk handles, server or vault does not.
                    String fingerprint = NativeUploadQueue.hash((normalized + "\n" + normalizedChunks + "\n" + server + "\n" + vault).getBytes(StandardCharsets.UTF_8));
                    // An existing record makes the call idempotent: no chunk checks, pins or
                    // eviction run again.
                    if (NativeUploadQueue.recordFile(dataDir, id).exists()) {
                        enqueued = NativeUploadQueue.loadRecord(dataDir, id);
                        // Records flagged notEnqueued skip the fingerprint comparison; only
                        // checkScope runs against the new input before the public view is
                        // returned.
                        if (enqueued.optBoolean("notEnqueued")) { NativeUploadQueue.checkScope(enqueued, input); enqueued = NativeUploadQueue.toPublicView(dataDir, enqueued); }
                        else {
                            // A fingerprint mismatch means the same id is being reused for
                            // different content or a different target, which is rejected.
                            if (!fingerprint.equals(enqueued.getString("fingerprint"))) throw new IllegalArgumentException("transfer_immutable_conflict");
                            // Only non-terminal records store the new token. Terminal records are
                            // returned unchanged.
                            if (!NativeUploadQueue.isTerminal(enqueued)) { enqueued.put("serverToken", token); NativeUploadQueue.saveRecord(dataDir, enqueued); }
                            enqueued = NativeUploadQueue.toPublicView(dataDir, enqueued);
                        }
                    } else {
                        // Old records are evicted before this record is added, so the new record
                        // is not among the candidates for eviction.
                        NativeUploadQueue.evictOldRecords(dataDir);
                        // Initial state: queued, epoch 1, no uploaded chunks, loaded 0 of total
                        // byteLength, no attempts and no retry delay.
                        JSONObject record = new JSONObject().put("id", id).put("descriptor", normalized).put("destination", server).put("vaultId", vault)
                            .put("serverToken", token).put("chunks", normalizedChunks).put("fingerprint", fingerprint).put("state", "queued")
                            .put("epoch", 1).put("uploadedChunks", new JSONArray()).put("loaded", 0).put("total", byteLength)
                            .put("nextAttemptAt", 0).put("attempts", 0);
                        // An optional sourceRecordingId links the upload to a recording. It must
                        // be a UUID, must not be cancelled, and must belong to a completed
                        // recording with zero captures in progress.
                        if (input.has("sourceRecordingId") && !input.isNull("sourceRecordingId")) {
                            String recordingId = input.getString("sourceRecordingId"); NativeMediaFiles.requireUuid(recordingId); if (NativeRecordingDrafts.isCancelled(dataDir, recordingId)) throw new IllegalArgumentException("recording_cancelled");
                            JSONObject draft = NativeMediaFiles.readJson(NativeMediaFiles.recordingJsonFile(dataDir, recordingId));
                            if (!"completed".equals(draft.optString("status")) || NativeRecordingDrafts.countCaptures(dataDir, recordingId) != 0) throw new IllegalArgumentException("recording_not_a_draft");
                            record.put("sourceRecordingId", recordingId);
                        }
                        // Every chunk is checked and hashed before any pin is written, so a bad
                        // chunk throws without leaving pins behind.
                        for (int i = 0; i < normalizedChunks.length(); i++) {
                            JSONObject chunk = normalizedChunks.getJSONObject(i); String handle = chunk.getString("handle"); File blob = NativeMediaFiles.blobFile(dataDir, handle);
                            JSONObject metadataFile = NativeMediaFiles.readJson(NativeMediaFiles.jsonFile(dataDir, handle));
                            // Each chunk is expected to be its plaintext share plus 32 bytes. With
                            // byteLength 20,000,000, chunks 0 and 1 expect 8,388,640 bytes and
                            // chunk 2 expects 20,000,000 − 16,777,216 + 32 = 3,222,816.
                            long expected = Math.min(8388608L, byteLength - i * 8388608L) + 32;
                            // The cache metadata must mark the blob as an owned, complete chunk,
                            // and both the recorded byteLength and the real file length must equal
                            // the expected size.
                            if (!"chunk".equals(metadataFile.optString("cachePurpose")) || !metadataFile.optBoolean("complete") || !metadataFile.optBoolean("owned")
                                    || metadataFile.getLong("byteLength") != expected || blob.length() != expected) throw new IllegalArgumentException("transfer_local_chunk_missing");
                            // 加密分块以 "LBT1" 四字节开头
                            try (FileInputStream stream = new FileInputStream(blob)) {
                                // Reads exactly four bytes; a file shorter than the header, or one
                                // with a different header, fails with invalid_transfer_chunk.
                                byte[] magic = new byte[4];
                                if (stream.read(magic) != magic.length || !Arrays.equals(magic, new byte[]{0x4c, 0x42, 0x54, 0x31}))
                                    throw new IllegalArgumentException("invalid_transfer_chunk");
                            }
                            // The hash is added after the fingerprint was computed, so the
                            // fingerprint covers handles and order but not the chunk contents.
                            chunk.put("sha256", NativeUploadQueue.hashFile(blob));
                        }
                        // A record outside the current upload scope is still accepted and saved,
                        // but paused with pauseReason scope rather than queued.
                        if (!NativeUploadQueue.isSameScope(record, NativeUploadQueue.readScope(dataDir)))
                            record.put("state", "paused").put("pauseReason", "scope").put("lastError", "transfer_scope_changed");
                        // One pin file per chunk handle claims it for this upload id. A pin
                        // already held by another id, or one marked as a download, rejects the
                        // enqueue; a pin already held by the same id is rewritten.
                        for (int i = 0; i < normalizedChunks.length(); i++) {
                            String handle = normalizedChunks.getJSONObject(i).getString("handle");
                            File pin = NativeMediaFiles.resolveInside(dataDir, handle + ".upload-pin.json");
                            if (pin.exists() && (!id.equals(NativeUploadQueue.readRecord(pin).optString("id")) || "download".equals(NativeUploadQueue.readRecord(pin).optString("direction"))))
                                throw new IllegalArgumentException("transfer_chunk_already_queued");
                            NativeUploadQueue.writeRecord(pin, new JSONObject().put("id", id).put("handle", handle));
                        }
                        // Pins are written before the record is saved. The caller receives
                        // toPublicView's projection rather than the stored record with its token.
                        NativeUploadQueue.saveRecord(dataDir, record); enqueued = NativeUploadQueue.toPublicView(dataDir, record);
                    }
                }
                // The invoke is completed on the UI thread by EnqueueUploadCompletion, after the
                // lock has been released.
                runOnUi(invoke, new EnqueueUploadCompletion(this, invoke, enqueued));
                return Unit.INSTANCE;
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        });
    }

    // Each pending record is converted by toPlainValue into nested maps and lists, so
    // resolveObject receives plain Java values instead of org.json objects.
    @Command public final void listUploads(Invoke invoke) {
        runOnUploadThread(invoke, () -> {
            List<JSONObject> records = NativeUploadQueue.listPending(resolveStorePath(invoke));
            List<Object> values = new java.util.ArrayList<>(records.size()); for (JSONObject record : records) values.add(toPlainValue(record));
            invoke.resolveObject(values);
            return Unit.INSTANCE;
        });
    }

    // Acknowledgement is handled entirely by applyControl; if it returns null, resolveInvoke
    // resolves with no payload.
    @Command public final void acknowledgeUpload(Invoke invoke) {
        runOnUploadThread(invoke, () -> {
            resolveInvoke(invoke, NativeUploadQueue.applyControl(resolveStorePath(invoke), "ack", invoke.getArgs()));
            return Unit.INSTANCE;
        });
    }

    // applyControl marks the record cancelled first, then cancelMatching stops running work for
    // this id. The record is loaded again under the lock afterwards, so the response is read after
    // the runner has been told to cancel rather than taken from applyControl's return value.
    @Command public final void cancelUpload(Invoke invoke) {
        runOnUploadThread(invoke, () -> {
            try {
            File dataDir = resolveStorePath(invoke); JSObject input = invoke.getArgs();
            NativeUploadQueue.applyControl(dataDir, "cancel", input);
            NativeUploadRunner.cancelMatching(input.getString("id"), null, dataDir);
            JSONObject record;
            synchronized (NativeUploadQueue.lock) {
                record = NativeUploadQueue.toPublicView(dataDir, NativeUploadQueue.loadRecord(dataDir, input.getString("id")));
            }
            resolveInvoke(invoke, record);
            return Unit.INSTANCE;
            } catch (Throwable throwable) { throw rethrow(throwable); }
        });
    }

    // After the pause is saved, running work for the id is cancelled and runInBackground is called
    // so the scheduler sees the new state. The response is applyControl's record.
    @Command public final void pauseUpload(Invoke invoke) {
        runOnUploadThread(invoke, () -> {
            try {
            JSObject input = invoke.getArgs();
            JSONObject record = NativeUploadQueue.applyControl(resolveStorePath(invoke), "pause", input);
            NativeUploadRunner.cancelMatching(input.getString("id"), null, null);
            NativeUploadScheduler.runInBackground(activity);
            resolveInvoke(invoke, record);
            return Unit.INSTANCE;
            } catch (Throwable throwable) { throw rethrow(throwable); }
        });
    }

    // Resuming only changes the record through applyControl; runInBackground then lets the
    // scheduler pick it up.
    @Command public final void resumeUpload(Invoke invoke) {
        runOnUploadThread(invoke, () -> {
            JSONObject record = NativeUploadQueue.applyControl(resolveStorePath(invoke), "resume", invoke.getArgs());
            NativeUploadScheduler.runInBackground(activity); resolveInvoke(invoke, record);
            return Unit.INSTANCE;
        });
    }

    // Replaces the persisted upload scope, which is a destination and vaultId pair or empty, and
    // then brings every affected record into line with it. Records outside the new scope are
    // paused with reason scope, and records earlier paused for scope that now match are
    // rescheduled. Each changed record gets its epoch raised, and runners are cancelled and the
    // scheduler nudged after the lock is released.
    @Command public final void setUploadScope(Invoke invoke) {
        runOnUploadThread(invoke, () -> {
            try {
                File dataDir = resolveStorePath(invoke); JSObject input = invoke.getArgs(); List<JSONObject> pending;
                synchronized (NativeUploadQueue.lock) {
                    JSONObject scope;
                    // Null destination and vaultId together clear the scope to an empty object.
                    // Otherwise both values are read and validated.
                    if (input.isNull("destination") && input.isNull("vaultId")) scope = new JSONObject();
                    else {
                        JSONObject withServer = new JSONObject();
                        String server = input.getString("destination"); NativeUploadQueue.validateServer(server);
                        withServer.put("destination", server);
                        String vault = input.getString("vaultId"); NativeUploadQueue.validateVaultId(vault);
                        scope = withServer.put("vaultId", vault);
                    }
                    // The scope file is written before any record is touched; enqueueUpload reads
                    // this file through readScope.
                    NativeUploadQueue.writeRecord(NativeMediaFiles.resolveInside(NativeUploadQueue.queueDir(dataDir), "scope.json"), scope);
                    List<JSONObject> records = NativeUploadQueue.all(dataDir);
                    for (JSONObject record : records) {
                        // Terminal, blocked and user-paused records are never moved by a scope
                        // change, so a user pause outlives both scope loss and scope return.
                        if (NativeUploadQueue.isTerminal(record) || "blocked".equals(record.optString("state")) || "user".equals(record.optString("pauseReason"))) continue;
                        // Three outcomes: out of scope means paused; back in scope after a scope
                        // pause means rescheduled through scheduleRetry; any other record is left
                        // as it is.
                        if (!NativeUploadQueue.isSameScope(record, scope))
                            record.put("state", "paused").put("pauseReason", "scope").put("lastError", "transfer_scope_changed");
                        else if ("scope".equals(record.optString("pauseReason")))
                            NativeUploadQueue.scheduleRetry(record);
                        else continue;
                        // The epoch is raised only for records that actually changed, and each
                        // such record is saved immediately.
                        record.put("epoch", record.optLong("epoch") + 1L); NativeUploadQueue.saveRecord(dataDir, record);
                    }
                    pending = NativeUploadQueue.listPending(dataDir);
                }
                // All-null arguments cancel matching work broadly. This happens outside the lock,
                // after every record has been saved.
                NativeUploadRunner.cancelMatching(null, null, null);
                NativeUploadScheduler.runInBackground(activity);
                List<Object> result = new java.util.ArrayList<>(pending.size());
                for (JSONObject record : pending) result.add(toPlainValue(record));
                invoke.resolveObject(result);
                return Unit.INSTANCE;
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        });
    }

    // Runs after the notification permission prompt. If notifications still cannot be posted,
    // background uploads are blocked; the record for descriptor.id is then read under the lock and
    // returned as its public view.
    @PermissionCallback
    public final void uploadPermissionResult(Invoke invoke) {
        runOnUploadThread(invoke, () -> {
            try {
                File dataDir = resolveStorePath(invoke); if (!NativeUploadScheduler.canPostNotifications(activity)) NativeUploadScheduler.blockUploadsForBackground(activity);
                String id = invoke.getArgs().getJSONObject("descriptor").getString("id"); JSONObject payload;
                synchronized (NativeUploadQueue.lock) { payload = NativeUploadQueue.toPublicView(dataDir, NativeUploadQueue.loadRecord(dataDir, id)); }
                NativeUploadScheduler.runInBackground(activity); resolveInvoke(invoke, payload);
                return Unit.INSTANCE;
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        });
    }

    // Wraps the operation in StorageActionTask with selector 0 and queues it on uploadExecutor.
    public final void runOnUploadThread(Invoke invoke, Function0<Unit> operation) {
        uploadExecutor.execute(new StorageActionTask(operation, invoke, 0));
    }

    // Creates a persistent download task from a validated descriptor, or reuses or recreates one
    // for the same id. The fingerprint covers descriptor, server and vault but not the token. An
    // unacknowledged existing task only gets its token refreshed; an acknowledged one is rebuilt
    // with a higher epoch after its pins are released. New ids pass eviction and capacity limits
    // first, and the payload is completed on the UI thread.
    @Command public final void enqueueDownload(Invoke invoke) {
        runOnDownloadThread(invoke, () -> {
            try {
                File dataDir = resolveStorePath(invoke); JSONObject payload; JSObject input = invoke.getArgs();
                synchronized (NativeDownloadQueue.lock) {
                    // The caller must pass requested:true; optBoolean reads a missing key as
                    // false.
                    if (!input.optBoolean("requested")) throw new IllegalArgumentException("transfer_download_confirmation_required");
                    // The fingerprint below uses the descriptor returned by validateDescriptor,
                    // not the raw input.
                    JSONObject descriptor = NativeDownloadQueue.validateDescriptor(input.getJSONObject("descriptor")); String id = descriptor.getString("id");
                    String server = input.getString("destination"); NativeUploadQueue.validateServer(server); String vault = input.getString("vaultId"); NativeUploadQueue.validateVaultId(vault); String token = NativeDownloadQueue.serverToken(input);
                    String fingerprint = NativeUploadQueue.hash((descriptor + "\n" + server + "\n" + vault).getBytes(StandardCharsets.UTF_8));
                    // The labelled block lets the unacknowledged-reuse path leave with break after
                    // setting payload, skipping task creation while still running the completion
                    // below.
                    createTask: {
                        long epoch;
                        if (NativeDownloadQueue.taskFile(dataDir, id).exists()) {
                            JSONObject task = NativeDownloadQueue.readJson(NativeDownloadQueue.taskFile(dataDir, id));
                            if (!fingerprint.equals(task.getString("fingerprint"))) throw new IllegalArgumentException("transfer_immutable_conflict");
                            // Unacknowledged tasks are still active as far as the caller can tell,
                            // so only the token is refreshed and saved.
                            if (!task.optBoolean("acknowledged")) {
                                task.put("serverToken", token);
                                NativeDownloadQueue.saveTask(dataDir, task);
                                payload = NativeDownloadQueue.toPublicView(task);
                                break createTask;
                            }
                            // An acknowledged task with the same id and fingerprint is rebuilt
                            // from scratch: its pins are released and the epoch goes one up, for
                            // example from 3 to 4.
                            NativeDownloadQueue.releasePins(dataDir, task);
                            epoch = 1L + task.optLong("epoch");
                        } else {
                            // New ids face two limits. At 1,900 or more tasks, acknowledged
                            // finished tasks are evicted until at most 1,000 of them remain. Then
                            // there must be fewer than 2,000 tasks in total and fewer than 100
                            // unacknowledged ones.
                            List<JSONObject> all = NativeDownloadQueue.loadAll(dataDir);
                            // 任务接近上限时清理最早的已确认完成任务，保留 1000 个
                            if (all.size() >= 1900) {
                                List<JSONObject> evictable = new ArrayList<>();
                                for (JSONObject task : all) if (NativeDownloadQueue.isFinished(task) && task.optBoolean("acknowledged")) evictable.add(task);
                                evictable.sort(new UpdatedAtComparator<>());
                                // Deletes the first (count − 1000) evictable tasks in comparator
                                // order. For example, 1,200 evictable tasks lose 200, and 900 lose
                                // none because Math.max clamps the count at 0.
                                for (JSONObject old : evictable.subList(0, Math.max(0, evictable.size() - 1000)))
                                    new AtomicFile(NativeDownloadQueue.taskFile(dataDir, old.getString("id"))).delete();
                                all = NativeDownloadQueue.loadAll(dataDir);
                            }
                            // Example: 1,950 tasks of which 100 are unacknowledged fails on the
                            // second condition, even though the total is below 2,000.
                            boolean capacity = all.size() < 2000 && all.stream().filter(record -> !record.optBoolean("acknowledged")).count() < 100;
                            if (!capacity) throw new IllegalArgumentException("native_download_queue_full");
                            epoch = 1L;
                        }
                        JSONObject task = new JSONObject().put("id", id).put("descriptor", descriptor).put("destination", server).put("vaultId", vault)
                            .put("serverToken", token).put("fingerprint", fingerprint).put("state", "queued").put("epoch", epoch).put("attempts", 0)
                            .put("downloadedChunks", new JSONArray()).put("loaded", 0).put("total", descriptor.getLong("byteLength")).put("nextAttemptAt", 0);
                        // A task outside the current download scope is saved paused with reason
                        // scope. Unlike uploads, no lastError is set.
                        if (!NativeUploadQueue.isSameScope(task, NativeDownloadQueue.readScope(dataDir))) task.put("state", "paused").put("pauseReason", "scope");
                        NativeDownloadQueue.saveTask(dataDir, task); payload = NativeDownloadQueue.toPublicView(task);
                    }
                }
                // The invoke is completed on the UI thread by EnqueueDownloadCompletion, outside
                // the lock.
                runOnUi(invoke, new EnqueueDownloadCompletion(this, invoke, payload));
                return Unit.INSTANCE;
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        });
    }

    // Download version of setUploadScope. It writes the scope file, pauses out-of-scope tasks,
    // requeues tasks earlier paused for scope with no retry delay and a cleared pauseReason,
    // raises the epoch of each changed task, then cancels stale lanes and calls blockInBackground
    // after the lock is released.
    @Command public final void setDownloadScope(Invoke invoke) {
        runOnDownloadThread(invoke, () -> {
            try {
                File dataDir = resolveStorePath(invoke); List<JSONObject> pending; JSObject input = invoke.getArgs();
                synchronized (NativeDownloadQueue.lock) {
                    JSONObject scope;
                    // Null destination and vaultId together clear the scope; otherwise both are
                    // read and validated with the upload validators.
                    if (input.isNull("destination") && input.isNull("vaultId")) scope = new JSONObject();
                    else {
                        JSONObject withServer = new JSONObject();
                        String server = input.getString("destination"); NativeUploadQueue.validateServer(server);
                        withServer.put("destination", server);
                        String vault = input.getString("vaultId"); NativeUploadQueue.validateVaultId(vault);
                        scope = withServer.put("vaultId", vault);
                    }
                    NativeDownloadQueue.writeJson(NativeMediaFiles.resolveInside(NativeDownloadQueue.queueDir(dataDir), "scope.json"), scope);
                    List<JSONObject> tasks = NativeDownloadQueue.loadAll(dataDir);
                    for (JSONObject task : tasks) {
                        // Finished, blocked and user-paused tasks are skipped, so a scope change
                        // never overrides a user pause.
                        if (NativeDownloadQueue.isFinished(task) || "blocked".equals(task.optString("state")) || "user".equals(task.optString("pauseReason"))) continue;
                        if (!NativeUploadQueue.isSameScope(task, scope))
                            task.put("state", "paused").put("pauseReason", "scope");
                        else if ("scope".equals(task.optString("pauseReason")))
                            task.put("state", "queued").put("pauseReason", JSONObject.NULL).put("nextAttemptAt", 0);
                        else continue;
                        // Only tasks whose state changed reach this line; each gets epoch + 1 and
                        // is saved immediately.
                        task.put("epoch", task.optLong("epoch") + 1); NativeDownloadQueue.saveTask(dataDir, task);
                    }
                    pending = NativeDownloadQueue.listPending(dataDir);
                }
                // Called with only dataDir set, so lanes are checked for every task rather than a
                // single id.
                NativeDownloadRunner.cancelStaleLanes(dataDir, null, null);
                NativeDownloadScheduler.blockInBackground(activity);
                List<Object> result = new java.util.ArrayList<>(pending.size());
                for (JSONObject task : pending) result.add(toPlainValue(task));
                invoke.resolveObject(result);
                return Unit.INSTANCE;
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        });
    }

    // The store path is resolved before the download queue is listed; blockInBackground is called
    // after the invoke has been resolved.
    @Command public final void listDownloads(Invoke invoke) {
        runOnDownloadThread(invoke, () -> {
            List<JSONObject> tasks = NativeDownloadQueue.listPending(resolveStorePath(invoke));
            List<Object> result = new java.util.ArrayList<>(tasks.size());
            for (JSONObject task : tasks) result.add(toPlainValue(task));
            invoke.resolveObject(result); NativeDownloadScheduler.blockInBackground(activity);
            return Unit.INSTANCE;
        });
    }

    // The pause is saved first, then lanes for this id are cancelled and the scheduler is updated.
    // The response is applyControl's task.
    @Command public final void pauseDownload(Invoke invoke) {
        runOnDownloadThread(invoke, () -> {
            try {
            JSObject input = invoke.getArgs(); File dataDir = resolveStorePath(invoke);
            JSONObject task = NativeDownloadQueue.applyControl(dataDir, "pause", input);
            NativeDownloadRunner.cancelStaleLanes(dataDir, input.getString("id"), null); NativeDownloadScheduler.blockInBackground(activity);
            resolveInvoke(invoke, task);
            return Unit.INSTANCE;
            } catch (Throwable throwable) { throw rethrow(throwable); }
        });
    }

    // Resume changes only the task through applyControl; no lanes are cancelled before the
    // scheduler call.
    @Command public final void resumeDownload(Invoke invoke) {
        runOnDownloadThread(invoke, () -> {
            JSONObject task = NativeDownloadQueue.applyControl(resolveStorePath(invoke), "resume", invoke.getArgs());
            NativeDownloadScheduler.blockInBackground(activity); resolveInvoke(invoke, task);
            return Unit.INSTANCE;
        });
    }

    // Same order as pauseDownload: save the cancel, stop the id's lanes, update the scheduler,
    // return the task.
    @Command public final void cancelDownload(Invoke invoke) {
        runOnDownloadThread(invoke, () -> {
            try {
            JSObject input = invoke.getArgs(); File dataDir = resolveStorePath(invoke);
            JSONObject task = NativeDownloadQueue.applyControl(dataDir, "cancel", input);
            NativeDownloadRunner.cancelStaleLanes(dataDir, input.getString("id"), null); NativeDownloadScheduler.blockInBackground(activity);
            resolveInvoke(invoke, task);
            return Unit.INSTANCE;
            } catch (Throwable throwable) { throw rethrow(throwable); }
        });
    }

    // Acknowledgement is handled by applyControl; a null result resolves with no payload.
    @Command public final void acknowledgeDownload(Invoke invoke) {
        runOnDownloadThread(invoke, () -> {
            resolveInvoke(invoke, NativeDownloadQueue.applyControl(resolveStorePath(invoke), "ack", invoke.getArgs()));
            return Unit.INSTANCE;
        });
    }

    // Runs after the notification permission prompt. If notifications still cannot be posted,
    // downloads are blocked for notifications; then the task file for descriptor.id is read under
    // the lock and returned as its public view.
    @PermissionCallback
    public final void downloadPermissionResult(Invoke invoke) {
        runOnDownloadThread(invoke, () -> {
            try {
                File dataDir = resolveStorePath(invoke); if (!NativeDownloadScheduler.canPostNotifications(activity)) NativeDownloadScheduler.blockForNotifications(activity);
                String id = invoke.getArgs().getJSONObject("descriptor").getString("id"); JSONObject payload;
                synchronized (NativeDownloadQueue.lock) { payload = NativeDownloadQueue.toPublicView(NativeDownloadQueue.readJson(NativeDownloadQueue.taskFile(dataDir, id))); }
                NativeDownloadScheduler.blockInBackground(activity); resolveInvoke(invoke, payload);
                return Unit.INSTANCE;
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        });
    }

    // Runs on the UI thread. Orphaned photos are cleaned up before recoverRecordings lists the
    // sessions, and the store path is resolved once for each call.
    @Command public final void listRecordings(Invoke invoke) {
        runOnUi(invoke, () -> {
            NativeRecordingPhotos.cleanupOrphanedPhotos(activity, resolveStorePath(invoke)); List<JSONObject> sessions = NativeMediaFiles.recoverRecordings(resolveStorePath(invoke));
            List<Object> values = new java.util.ArrayList<>(sessions.size()); for (JSONObject session : sessions) values.add(NativeMediaFiles.toMap(session));
            invoke.resolveObject(values);
            return Unit.INSTANCE;
        });
    }

    // Returns the live status only while the service reports recording or paused. Otherwise it
    // runs recoverRecordings and resolves with no payload.
    @Command public final void recordingStatus(Invoke invoke) {
        runOnUi(invoke, () -> {
            NativeRecordingService service = NativeRecordingService.instance;
            JSONObject active = service != null ? service.getStatus() : null;
            if (active != null && Arrays.asList("recording", "paused").contains(active.optString("status"))) resolveInvoke(invoke, active);
            else { NativeMediaFiles.recoverRecordings(resolveStorePath(invoke)); invoke.resolve(); }
            return Unit.INSTANCE;
        });
    }

    // Idempotent while a recording is live: an active recording or paused session returns its
    // status instead of starting another. Otherwise the recording id is checked, startPending is
    // set, and either launchRecording runs at once or missing permissions are requested, with
    // recordingPermissionResult continuing the start.
    @Command public final void startRecording(Invoke invoke) {
        runOnUi(invoke, () -> {
            try {
            // Called only for its checks: a stale or malformed shortcut request fails the start
            // before anything else happens.
            getShortcutRequestId(invoke);
            NativeRecordingService service = NativeRecordingService.instance;
            if (service != null) {
                JSONObject active = service.getStatus();
                if (active != null) {
                    JSONObject status = Arrays.asList("recording", "paused").contains(active.optString("status")) ? active : null;
                    if (status != null) { resolveInvoke(invoke, status); return Unit.INSTANCE; }
                }
            }
            if (startPending) throw new IllegalStateException("recording_start_pending");
            String recordingId = invoke.getArgs().getString("recordingId"); NativeMediaFiles.requireUuid(recordingId);
            if (NativeRecordingDrafts.isCancelled(resolveStorePath(invoke), recordingId)) throw new IllegalArgumentException("recording_cancelled");
            // startPending is set before the permission check, so a second start while the prompt
            // is open is rejected.
            startPending = true; ArrayList<String> required = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) required.add("microphone");
            // POST_NOTIFICATIONS is requested only on Android 13 (TIRAMISU) and later; earlier
            // versions have no such runtime permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) required.add("notifications");
            // When launchRecording or the permission request throws, startPending is reset before
            // the error is rethrown.
            try { if (required.isEmpty()) launchRecording(this, invoke); else requestPermissionForAliases(required.toArray(new String[0]), invoke, "recordingPermissionResult"); }
            catch (Exception error) { startPending = false; throw error; }
            return Unit.INSTANCE;
            } catch (Throwable throwable) { throw rethrow(throwable); }
        });
    }

    // Static, and shared by the direct path and the permission callback, so every check is
    // repeated here. It requires the microphone grant, a RESUMED LifecycleOwner activity, enabled
    // notifications and, on O and later, a recording channel that is not set to IMPORTANCE_NONE.
    // Only then does it start NativeRecordingService with a START action and a result receiver.
    public static void launchRecording(NativeMediaPlugin plugin, Invoke invoke) {
        try {
        Context context = plugin.activity;
        String requestId = plugin.getShortcutRequestId(invoke); String recordingId = invoke.getArgs().getString("recordingId"); NativeMediaFiles.requireUuid(recordingId);
        if (NativeRecordingDrafts.isCancelled(plugin.resolveStorePath(invoke), recordingId)) throw new IllegalArgumentException("recording_cancelled");
        if (ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED)
            throw new IllegalArgumentException("microphone_permission_required: 请允许麦克风权限");
        LifecycleOwner owner = context instanceof LifecycleOwner ? (LifecycleOwner) context : null;
        Lifecycle lifecycle = owner != null ? owner.getLifecycle() : null;
        Lifecycle.State state = lifecycle != null ? lifecycle.getCurrentState() : null;
        // A context that is not a LifecycleOwner gives a null state and is rejected the same way
        // as a backgrounded activity.
        if (state == null || state.compareTo(Lifecycle.State.RESUMED) < 0)
            throw new IllegalArgumentException("recording_requires_foreground: 请回到轻舟页面再开始录音");
        // The channel is created before areNotificationsEnabled and getNotificationChannel are
        // checked, so the lookup below finds it unless creation failed.
        NativeRecordingService.Companion.ensureNotificationChannel(context);
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) throw new IllegalArgumentException("notification_permission_required: 请开启轻舟通知，才能显示录音状态与停止按钮");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = context.getSystemService(NotificationManager.class).getNotificationChannel("light_boat_recording");
            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
                throw new IllegalArgumentException("notification_channel_disabled: 请开启轻舟录音通知");
        }
        // The store path is passed as an absolute string extra. The main-looper Handler is given
        // to RecordingStartReceiver for the service's reply.
        String storePath = plugin.resolveStorePath(invoke).getAbsolutePath(); Handler handler = new Handler(Looper.getMainLooper());
        RecordingStartReceiver result = new RecordingStartReceiver(plugin, invoke, handler);
        plugin.getShortcutRequestId(invoke); Intent intent = new Intent(context, NativeRecordingService.class)
            .setAction("ai.branefen.bellevo.recording.START").putExtra("storePath", storePath).putExtra("recordingId", recordingId)
            .putExtra("result", result);
        // The shortcut request id is attached only when the invoke carried a valid one.
        if (requestId != null) intent.putExtra("shortcutRequestId", requestId);
        // startForegroundService is required from O (API 26) to start a service while the app may
        // not be in the foreground; older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent); else context.startService(intent);
        } catch (Throwable throwable) { throw rethrow(throwable); }
    }

    // Continues startRecording after the permission prompt; a denied microphone makes
    // launchRecording throw, which clears startPending.
    @PermissionCallback
    public final void recordingPermissionResult(Invoke invoke) {
        runOnUi(invoke, () -> {
            try { getShortcutRequestId(invoke); launchRecording(this, invoke); }
            catch (Exception error) { startPending = false; throw error; }
            return Unit.INSTANCE;
        });
    }

    // Ends the live session with status completed; with no running service it fails with
    // no_active_recording.
    @Command public final void stopRecording(Invoke invoke) {
        runOnUi(invoke, () -> {
            NativeRecordingService service = NativeRecordingService.instance;
            if (service == null) throw new IllegalStateException("no_active_recording");
            JSONObject result = service.finishRecording("completed", null);
            resolveInvoke(invoke, result);
            return Unit.INSTANCE;
        });
    }

    // The service's pause result is returned; with no running service it fails with
    // no_active_recording.
    @Command public final void pauseRecording(Invoke invoke) {
        runOnUi(invoke, () -> {
            NativeRecordingService service = NativeRecordingService.instance;
            if (service == null) throw new IllegalStateException("no_active_recording");
            resolveInvoke(invoke, service.pauseRecording());
            return Unit.INSTANCE;
        });
    }

    // The service's resume result is returned; with no running service it fails with
    // no_active_recording.
    @Command public final void resumeRecording(Invoke invoke) {
        runOnUi(invoke, () -> {
            NativeRecordingService service = NativeRecordingService.instance;
            if (service == null) throw new IllegalStateException("no_active_recording");
            resolveInvoke(invoke, service.resumeRecording());
            return Unit.INSTANCE;
        });
    }

    // When the running service owns this recordingId, the service cancels it. Otherwise the
    // on-disk draft is cancelled and its cancellation finished through NativeRecordingDrafts.
    @Command public final void cancelRecording(Invoke invoke) {
        runOnUi(invoke, () -> {
            try {
            String recordingId = invoke.getArgs().getString("recordingId"); NativeMediaFiles.requireUuid(recordingId);
            File dataDir = resolveStorePath(invoke); NativeRecordingService service = NativeRecordingService.instance;
            if (service != null && recordingId.equals(service.getRecordingId())) resolveInvoke(invoke, service.cancelRecording(recordingId));
            else {
                JSONObject result = NativeRecordingDrafts.cancel(dataDir, recordingId); NativeRecordingDrafts.finishCancellation(dataDir, recordingId);
                resolveInvoke(invoke, result);
            }
            return Unit.INSTANCE;
            } catch (Throwable throwable) { throw rethrow(throwable); }
        });
    }

    // Deletes a share marker by UUID. A missing marker still resolves consumed:true, and a marker
    // whose status is importing cannot be consumed.
    @Command public final void consumeSharedFile(Invoke invoke) {
        ioExecutor.execute(new StorageActionTask(() -> {
            try {
                File dataDir = resolveStorePath(invoke);
                String shareId = invoke.getArgs().getString("shareId"); NativeMediaFiles.requireUuid(shareId);
                File shareFile = new File(dataDir, shareId.concat(".shared.json"));
                // Comparing the canonical path with the absolute path rejects a marker file that
                // resolves somewhere else through a link.
                if (!Objects.equals(shareFile.getCanonicalFile(), shareFile.getAbsoluteFile())) throw new IllegalArgumentException("invalid_share_handle");
                if (shareFile.exists()) {
                    if ("importing".equals(NativeMediaFiles.readJson(shareFile).optString("status"))) throw new IllegalArgumentException("file_import_in_progress");
                    // delete returning false is reported as share_consume_failed instead of being
                    // ignored.
                    if (!shareFile.delete()) throw new IllegalStateException("share_consume_failed");
                }
                resolveInvoke(invoke, new JSONObject().put("consumed", true));
                return Unit.INSTANCE;
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        }, this, invoke, 4));
    }

    // Lists share markers selected by SuffixFileFilter(1), repairs stale ones and returns them
    // ordered by ReceivedAtComparator.
    @Command public final void sharedFiles(Invoke invoke) {
        ioExecutor.execute(new StorageActionTask(() -> {
            // listFiles returns null if the directory cannot be read; that case is treated as no
            // shares.
            File[] files = resolveStorePath(invoke).listFiles(new SuffixFileFilter(1));
            if (files == null) files = new File[0];
            List<JSONObject> shares = new ArrayList<>();
            for (File file : files) {
                JSONObject share;
                try {
                    share = NativeMediaFiles.readJson(file);
                    // 导入进程已不在运行的共享标记为失败
                    if ("importing".equals(share.optString("status")) && !NativeMediaInbox.activeImports.contains(share.optString("shareId"))) {
                        share.put("status", "failed").put("error", "文件导入被系统中断；请重新分享。原文件未修改");
                        // The failed status is written back atomically, so the share no longer
                        // shows as importing on later calls.
                        NativeMediaFiles.writeJsonAtomically(file, share);
                    }
                } catch (Exception error) {
                    // A marker that cannot be read or parsed is left out of the list instead of
                    // failing the whole command.
                    share = null;
                }
                if (share != null) shares.add(share);
            }
            shares.sort(new ReceivedAtComparator<>());
            List<Object> values = new java.util.ArrayList<>(shares.size());
            for (JSONObject session : shares) values.add(NativeMediaFiles.toMap(session));
            invoke.resolveObject(values);
            return Unit.INSTANCE;
        }, this, invoke, 4));
    }

    // Only the folder kind is accepted. The tree intent asks for a persistable read grant so that
    // recordingSourcePicked can keep access beyond this session.
    @Command public final void addRecordingSource(Invoke invoke) {
        runOnUi(invoke, () -> {
            try {
            if (!invoke.getArgs().getString("kind").equals("folder")) throw new IllegalArgumentException("recording_source_kind_unsupported");
            if (filePickerBusy) throw new IllegalStateException("file_picker_busy");
            resolveStorePath(invoke); filePickerBusy = true;
            try { startActivityForResult(invoke, new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION), "recordingSourcePicked"); }
            catch (Exception error) { filePickerBusy = false; throw error; }
            return Unit.INSTANCE;
            } catch (Throwable throwable) { throw rethrow(throwable); }
        });
    }

    // Clears the busy flag on the callback's thread. On OK with a URI the source is registered on
    // ioExecutor; otherwise the invoke resolves with no value.
    @ActivityCallback public final void recordingSourcePicked(Invoke invoke, ActivityResult result) {
        filePickerBusy = false;
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent picked = result.getData();
            if ((picked != null ? picked.getData() : null) != null) {
                runOnIoThread(invoke, () -> {
                    try {
                        Context context = activity;
                        File dataDir = resolveStorePath(invoke);
                        Intent intent = result.getData();
                        Uri treeUri = intent.getData();
                        int flags = intent.getFlags();
                        // Only content-scheme document-tree URIs are accepted.
                        if (!"content".equals(treeUri.getScheme()) || !DocumentsContract.isTreeUri(treeUri))
                            throw new IllegalArgumentException("invalid_recording_source_tree");
                        List<JSONObject> sources = NativeRecordingSources.listFolders(dataDir);
                        List<JSONObject> stored = new ArrayList<>(sources.size());
                        // Each listed folder's stored tree record is loaded so the picked URI can
                        // be matched by exact string against existing sources.
                        for (JSONObject source : sources) stored.add(NativeMediaFiles.readJson(NativeRecordingSources.getSourceTreeFile(dataDir, source.getString("sourceId"))));
                        JSONObject existing = null;
                        for (JSONObject source : stored) {
                            if (Objects.equals(source.optString("treeUri"), treeUri.toString())) { existing = source; break; }
                        }
                        JSONObject publicSource;
                        // Picking an already registered tree returns that source again without
                        // taking a new grant or creating a new id.
                        if (existing != null) {
                            publicSource = NativeRecordingSources.toFolderJson(existing);
                        } else {
                            // At most 20 sources; the 21st distinct tree is refused.
                            if (NativeRecordingSources.listFolders(dataDir).size() >= 20) throw new IllegalArgumentException("recording_source_limit");
                            // The grant flags on the result intent must include read access before
                            // takePersistableUriPermission is called.
                            if ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) throw new IllegalArgumentException("recording_source_permission_required");
                            context.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // The display name is read from the tree's root document, built from
                            // the tree's own document id.
                            Uri rootUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
                            String name = NativeRecordingSources.readDocumentMetadata(context, rootUri).getString("name");
                            String sourceId = UUID.randomUUID().toString();
                            JSONObject source = new JSONObject().put("sourceId", sourceId).put("kind", "folder")
                                .put("name", NativeSourceMetadata.sanitizeName(name))
                                .put("createdAt", System.currentTimeMillis()).put("treeUri", treeUri.toString());
                            // The source record, including the raw tree URI, is written atomically
                            // under a new random sourceId before the public view is returned.
                            NativeMediaFiles.writeJsonAtomically(NativeRecordingSources.getSourceTreeFile(dataDir, sourceId), source);
                            publicSource = NativeRecordingSources.toFolderJson(source);
                        }
                        resolveInvoke(invoke, publicSource);
                        return Unit.INSTANCE;
                    } catch (Throwable throwable) {
                        throw rethrow(throwable);
                    }
                });
                return;
            }
        }
        invoke.resolve();
    }

    // Returns the stored folder sources as plain maps.
    @Command public final void recordingSources(Invoke invoke) {
        runOnIoThread(invoke, () -> {
            List<JSONObject> sources = NativeRecordingSources.listFolders(resolveStorePath(invoke));
            List<Object> values = new java.util.ArrayList<>(sources.size());
            for (JSONObject source : sources) values.add(NativeMediaFiles.toMap(source));
            invoke.resolveObject(values);
            return Unit.INSTANCE;
        });
    }

    // Walks a source's tree breadth-first and rebuilds its item index. Audio files that are
    // recent, unchanged and already known keep their itemId and hash; new or changed ones are
    // hashed again with a fresh itemId. Limits on rows, files, depth and total newly hashed bytes
    // mark the result truncated. The index file is replaced with only the entries found in this
    // scan.
    @Command public final void scanRecordingSource(Invoke invoke) {
        runOnIoThread(invoke, () -> {
            try {
                Context context = activity;
                File dataDir = resolveStorePath(invoke);
                String sourceId = invoke.getArgs().getString("sourceId");
                Uri treeUri = Uri.parse(NativeMediaFiles.readJson(NativeRecordingSources.getSourceTreeFile(dataDir, sourceId)).getString("treeUri"));
                List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
                // The body runs for the first persisted read grant whose URI equals the tree and
                // returns from inside the loop. If no grant matches, the code after the loop
                // throws recording_source_permission_required.
                for (UriPermission permission : permissions) {
                    if (!Objects.equals(permission.getUri(), treeUri) || !permission.isReadPermission()) continue;
                    JSONArray items = NativeRecordingSources.readSourceIndex(dataDir, sourceId).getJSONArray("items");
                    boolean truncated = false;
                    List<JSONObject> known = new ArrayList<>(items.length());
                    for (int i = 0; i < items.length(); i++) known.add(items.getJSONObject(i));
                    Map<String, JSONObject> knownByUri = new LinkedHashMap<>();
                    // Previous entries are keyed by document URI string so unchanged files can
                    // reuse their item.
                    for (JSONObject entry : known) knownByUri.put(entry.getString("uri"), entry);
                    JSONArray indexed = new JSONArray();
                    JSONArray publicItems = new JSONArray();
                    ArrayDeque<Pair<String, Integer>> pending = new ArrayDeque<>();
                    // The queue starts at the tree's root document with depth 0.
                    pending.add(new Pair<>(DocumentsContract.getTreeDocumentId(treeUri), 0));
                    Set<String> visited = new LinkedHashSet<>();
                    int seen = 0;
                    int skipped = 0;
                    long totalBytes = 0L;
                    // 广度优先遍历目录：最多 5000 个条目、2000 个文件、8 层深度、合计 4 GiB
                    while (!pending.isEmpty() && seen <= 5000 && indexed.length() < 2000) {
                        Pair<String, Integer> next = pending.removeFirst();
                        String documentId = next.first;
                        int depth = next.second;
                        // Document ids already listed are counted as skipped and not queried
                        // again.
                        if (!visited.add(documentId)) { skipped++; continue; }
                        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, documentId);
                        Cursor cursor = context.getContentResolver().query(childrenUri, NativeRecordingSources.documentProjection, null, null, null);
                        // A null cursor means the provider could not list the children, which
                        // fails the whole scan.
                        if (cursor == null) throw new IllegalStateException("recording_source_unavailable");
                        try (Cursor rows = cursor) {
                            while (rows.moveToNext()) {
                                seen++;
                                // Once the 5,001st row is seen or 2,000 files are indexed, the
                                // scan stops reading rows and marks itself truncated.
                                if (seen > 5000 || indexed.length() >= 2000) { truncated = true; break; }
                                JSONObject row = NativeRecordingSources.documentToJson(rows);
                                if (Objects.equals(row.getString("mime"), "vnd.android.document/directory")) {
                                    // Subdirectories are queued one level deeper only while the
                                    // current depth is below 8. A directory listed at depth 8 is
                                    // read, but its subdirectories are skipped and the scan is
                                    // marked truncated.
                                    if (depth < 8) pending.add(new Pair<>(row.getString("documentId"), depth + 1));
                                    else { skipped++; truncated = true; }
                                    continue;
                                }
                                // Non-audio files are passed over without counting as skipped;
                                // virtual documents are counted as skipped.
                                if (!NativeRecordingSources.isAudioFile(row)) continue;
                                if ((row.getLong("flags") & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0L) { skipped++; continue; }
                                long byteLength = row.getLong("byteLength");
                                long modifiedAt = row.getLong("modifiedAt");
                                long now = System.currentTimeMillis();
                                // Files modified less than 30 seconds ago, or with an unknown
                                // time, are skipped. A file saved 10 seconds before the scan is
                                // picked up by a later one.
                                if (byteLength < 1L || byteLength >= 2000000000L || modifiedAt <= 0L || modifiedAt > now - 30000) { skipped++; continue; }
                                Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, row.getString("documentId"));
                                String version = NativeRecordingSources.sourceFingerprint(row);
                                JSONObject entry = knownByUri.get(documentUri.toString());
                                // An entry is reused only when sourceFingerprint still gives the
                                // same version; any change forces a new hash and itemId.
                                if (entry != null && !Objects.equals(entry.optString("version"), version)) entry = null;
                                if (entry == null) {
                                    // The 4 GiB budget counts only files hashed in this scan. For
                                    // example, with 4,000,000,000 bytes already counted, a
                                    // 300,000,000-byte file would exceed 4,294,967,296 and is
                                    // skipped.
                                    if (totalBytes + row.getLong("byteLength") > 4294967296L) { skipped++; truncated = true; continue; }
                                    totalBytes += row.getLong("byteLength");
                                    String sha256;
                                    try {
                                        // A file that cannot be hashed is counted as skipped; the
                                        // scan carries on.
                                        sha256 = NativeRecordingSources.hashSource(context, documentUri, version);
                                    } catch (Exception error) {
                                        skipped++;
                                        continue;
                                    }
                                    JSONObject record = new JSONObject().put("uri", documentUri.toString()).put("version", version);
                                    JSONObject item = new JSONObject().put("itemId", UUID.randomUUID().toString());
                                    entry = record.put("item", item.put("name", NativeSourceMetadata.sanitizeName(row.getString("name")))
                                        .put("mime", row.getString("mime"))
                                        .put("byteLength", row.getLong("byteLength"))
                                        .put("modifiedAt", row.getLong("modifiedAt"))
                                        .put("sha256", sha256));
                                }
                                // The full entry goes into the private index, while the caller
                                // receives only its item part without the URI.
                                indexed.put(entry);
                                publicItems.put(entry.getJSONObject("item"));
                            }
                        }
                    }
                    // The result is incomplete if directories were left unread or any limit was
                    // hit.
                    boolean incomplete = !pending.isEmpty() || truncated;
                    // The UUID check comes before sourceId is used to build the index path.
                    NativeMediaFiles.requireUuid(sourceId);
                    File indexFile = NativeMediaFiles.resolveInside(dataDir, sourceId.concat(".source-index.json"));
                    // The index is overwritten with this scan's entries only, so files no longer
                    // present lose their items.
                    NativeMediaFiles.writeJsonAtomically(indexFile, new JSONObject().put("items", indexed));
                    resolveInvoke(invoke, new JSONObject().put("sourceId", sourceId).put("items", publicItems)
                        .put("skipped", skipped).put("truncated", incomplete));
                    return Unit.INSTANCE;
                }
                throw new IllegalArgumentException("recording_source_permission_required");
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        });
    }

    // Imports one indexed item into the store. It requires a persisted read grant for the tree, an
    // item URI inside that tree, and an unchanged fingerprint before the import. Afterwards it
    // hashes the imported blob and checks it against the scan-time SHA-256, checks the fingerprint
    // again, and deletes the imported files if either check fails.
    @Command public final void importRecordingSource(Invoke invoke) {
        runOnIoThread(invoke, () -> {
            try {
                Context context = activity;
                File dataDir = resolveStorePath(invoke);
                String sourceId = invoke.getArgs().getString("sourceId");
                String itemId = invoke.getArgs().getString("itemId");
                NativeMediaFiles.requireUuid(itemId);
                Uri treeUri = Uri.parse(NativeMediaFiles.readJson(NativeRecordingSources.getSourceTreeFile(dataDir, sourceId)).getString("treeUri"));
                List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
                // As in scanRecordingSource, only the first matching persisted read grant is used,
                // and no match ends in recording_source_permission_required.
                for (UriPermission permission : permissions) {
                    if (!Objects.equals(permission.getUri(), treeUri) || !permission.isReadPermission()) continue;
                    JSONArray items = NativeRecordingSources.readSourceIndex(dataDir, sourceId).getJSONArray("items");
                    List<JSONObject> known = new ArrayList<>(items.length());
                    for (int i = 0; i < items.length(); i++) known.add(items.getJSONObject(i));
                    JSONObject entry = null;
                    for (JSONObject candidate : known) {
                        if (Objects.equals(candidate.getJSONObject("item").getString("itemId"), itemId)) { entry = candidate; break; }
                    }
                    // The itemId must come from the last scan's index; items dropped by a rescan
                    // are no longer found.
                    if (entry == null) throw new IllegalStateException("recording_source_item_not_found");
                    Uri itemUri = Uri.parse(entry.getString("uri"));
                    // The stored item URI must have the content scheme, the tree's authority and
                    // the tree's document id, so an index entry cannot point outside the granted
                    // tree.
                    if (!"content".equals(itemUri.getScheme())
                            || !Objects.equals(itemUri.getAuthority(), treeUri.getAuthority())
                            || !Objects.equals(DocumentsContract.getTreeDocumentId(itemUri), DocumentsContract.getTreeDocumentId(treeUri)))
                        throw new IllegalArgumentException("invalid_recording_source_item");
                    // Checked before copying so a file edited since the scan is refused early; it
                    // is checked again after the copy, since the file could change during it.
                    if (!Objects.equals(NativeRecordingSources.sourceFingerprint(NativeRecordingSources.readDocumentMetadata(context, itemUri)), entry.getString("version")))
                        throw new IllegalArgumentException("recording_source_changed");
                    String importId = UUID.randomUUID().toString();
                    JSONObject imported = NativeMediaImporter.importUri(context, dataDir, itemUri, importId);
                    // 导入后重新校验内容与版本，不一致时删除已导入的文件
                    try {
                        // The imported blob is read in 128 KiB chunks and hashed with SHA-256.
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        File blob = NativeMediaFiles.blobFile(dataDir, imported.getString("handle"));
                        try (FileInputStream stream = new FileInputStream(blob)) {
                            byte[] buffer = new byte[131072];
                            while (true) {
                                int read = stream.read(buffer);
                                if (read < 0) break;
                                digest.update(buffer, 0, read);
                            }
                        }
                        byte[] hash = digest.digest();
                        // Each digest byte is formatted by ImportHashHexFormatter and joined with
                        // no separator, prefix or suffix; limit -1 means no truncation. The result
                        // is compared with the hash recorded when the item was indexed.
                        if (!ArraysKt.joinToString(hash, "", "", "", -1, "...", ImportHashHexFormatter.INSTANCE).equals(entry.getJSONObject("item").getString("sha256"))
                                || !Objects.equals(NativeRecordingSources.sourceFingerprint(NativeRecordingSources.readDocumentMetadata(context, itemUri)), entry.getString("version")))
                            throw new IllegalArgumentException("recording_source_changed");
                    } catch (Exception error) {
                        // On any check or read failure the imported blob and its metadata are
                        // deleted before rethrowing, and their delete results are not checked.
                        NativeMediaFiles.blobFile(dataDir, imported.getString("handle")).delete();
                        NativeMediaFiles.jsonFile(dataDir, imported.getString("handle")).delete();
                        throw error;
                    }
                    resolveInvoke(invoke, imported);
                    return Unit.INSTANCE;
                }
                throw new IllegalArgumentException("recording_source_permission_required");
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        });
    }

    // Releases the persisted grant and deletes the source's index and tree record. A source whose
    // tree file is already gone still resolves removed:true.
    @Command public final void removeRecordingSource(Invoke invoke) {
        runOnIoThread(invoke, () -> {
            try {
                File dataDir = resolveStorePath(invoke);
                String sourceId = invoke.getArgs().getString("sourceId");
                if (NativeRecordingSources.getSourceTreeFile(dataDir, sourceId).exists()) {
                    JSONObject source = NativeMediaFiles.readJson(NativeRecordingSources.getSourceTreeFile(dataDir, sourceId));
                    try {
                        // A SecurityException from releasing a grant that no longer exists is
                        // ignored, so removal continues.
                        activity.getContentResolver().releasePersistableUriPermission(Uri.parse(source.getString("treeUri")), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (SecurityException ignored) {
                        // 授权已失效时无需释放
                    }
                    // The UUID check comes before sourceId is used to build the index path.
                    NativeMediaFiles.requireUuid(sourceId);
                    NativeRecordingDrafts.deleteFile(NativeMediaFiles.resolveInside(dataDir, sourceId.concat(".source-index.json")));
                    NativeRecordingDrafts.deleteFile(NativeRecordingSources.getSourceTreeFile(dataDir, sourceId));
                }
                resolveInvoke(invoke, new JSONObject().put("removed", true));
                return Unit.INSTANCE;
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        });
    }

    // Orphaned photos are cleaned up before the recording's photo list is read and returned as
    // plain maps.
    @Command public final void recordingPhotos(Invoke invoke) {
        runOnUi(invoke, () -> {
            try {
            File dataDir = resolveStorePath(invoke);
            NativeRecordingPhotos.cleanupOrphanedPhotos(activity, dataDir);
            List<JSONObject> photos = NativeRecordingDrafts.photos(dataDir, invoke.getArgs().getString("recordingId"));
            List<Object> values = new java.util.ArrayList<>(photos.size());
            for (JSONObject photo : photos) values.add(NativeMediaFiles.toMap(photo));
            invoke.resolveObject(values);
            return Unit.INSTANCE;
            } catch (Throwable throwable) { throw rethrow(throwable); }
        });
    }

    // A photo draft with source album is created before the picker opens, and it is deleted again
    // if the launch throws. Both ids must be UUIDs, and the busy flag is set only after the draft
    // exists.
    @Command public final void pickRecordingPhoto(Invoke invoke) {
        runOnUi(invoke, () -> {
            try {
            if (filePickerBusy) throw new IllegalStateException("file_picker_busy");
            File dataDir = resolveStorePath(invoke); String recordingId = invoke.getArgs().getString("recordingId"); NativeMediaFiles.requireUuid(recordingId);
            String photoId = invoke.getArgs().getString("photoId"); NativeMediaFiles.requireUuid(photoId); NativeRecordingPhotos.createPhotoDraft(activity, dataDir, recordingId, photoId, "album");
            filePickerBusy = true;
            try {
                // 构建系统照片选择器请求
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= Build.VERSION_CODES.TIRAMISU || sdk >= Build.VERSION_CODES.R && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2) MediaStore.getPickImagesMaxLimit();
                PickVisualMediaRequest.Builder request = new PickVisualMediaRequest.Builder();
                request.setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE);
                if (sdk >= Build.VERSION_CODES.TIRAMISU || sdk >= Build.VERSION_CODES.R && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2) MediaStore.getPickImagesMaxLimit();
                // The last setMediaType call wins, so the request built below offers images only.
                request.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE);
                // PickVisualMedia creates the intent, so the system photo picker is used where
                // available; the result comes back in recordingPhotoPicked.
                startActivityForResult(invoke, new ActivityResultContracts.PickVisualMedia().createIntent(activity, request.build()), "recordingPhotoPicked");
            } catch (Exception error) { filePickerBusy = false; NativeRecordingPhotos.deletePhotoFiles(activity, dataDir, photoId); throw error; }
            return Unit.INSTANCE;
            } catch (Throwable throwable) { throw rethrow(throwable); }
        });
    }

    // Clears the busy flag on the UI thread. A picked URI for a recording that has not been
    // cancelled is copied on photoExecutor; otherwise the draft's files are deleted and the invoke
    // resolves with no value.
    @ActivityCallback public final void recordingPhotoPicked(Invoke invoke, ActivityResult result) {
        runOnUi(invoke, () -> {
            try {
            filePickerBusy = false; File dataDir = resolveStorePath(invoke); String photoId = invoke.getArgs().getString("photoId"); NativeMediaFiles.requireUuid(photoId);
            String recordingId = invoke.getArgs().getString("recordingId"); NativeMediaFiles.requireUuid(recordingId);
            Intent intent = result.getData();
            Uri uri = intent != null ? intent.getData() : null;
            if (result.getResultCode() == Activity.RESULT_OK && uri != null && !NativeRecordingDrafts.isCancelled(dataDir, recordingId)) {
                // PickedPhotoCopy holds the source URI; RecordingPhotoTask runs it on
                // photoExecutor and owns the completion of the invoke.
                PickedPhotoCopy operation = new PickedPhotoCopy(this, dataDir, recordingId, photoId, uri);
                photoExecutor.execute(new RecordingPhotoTask(operation, this, dataDir, recordingId, photoId, invoke));
            } else {
                NativeRecordingPhotos.deletePhotoFiles(activity, dataDir, photoId); invoke.resolve();
            }
            return Unit.INSTANCE;
            } catch (Throwable throwable) { throw rethrow(throwable); }
        });
    }

    // Creates a camera draft, points the camera at a FileProvider URI for the draft's cache file,
    // and launches ACTION_IMAGE_CAPTURE. If the launch fails, the busy flag is reset and the draft
    // deleted.
    @Command public final void captureRecordingPhoto(Invoke invoke) {
        runOnUi(invoke, () -> {
            try {
                if (filePickerBusy) throw new IllegalStateException("file_picker_busy");
                File dataDir = resolveStorePath(invoke); String recordingId = invoke.getArgs().getString("recordingId"); NativeMediaFiles.requireUuid(recordingId);
                // The photoId used from here on is the one in createPhotoDraft's returned JSON,
                // not read directly from the args.
                String photoId = NativeRecordingPhotos.createPhotoDraft(activity, dataDir, recordingId, invoke.getArgs().getString("photoId"), "camera").getString("photoId");
                // The authority is the package name plus .fileprovider, and it must match the
                // provider declared for the app.
                String authority = activity.getPackageName() + ".fileprovider";
                Uri uri = FileProvider.getUriForFile(activity, authority, NativeRecordingPhotos.cameraCacheFile(activity, photoId));
                filePickerBusy = true;
                try {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // Grant flags on an intent cover its data and ClipData but not extras, so the
                    // output URI is also set as ClipData for the camera app to receive write
                    // access.
                    intent.setClipData(ClipData.newRawUri("轻舟本次录音照片", uri));
                    startActivityForResult(invoke, intent, "recordingPhotoCaptured");
                } catch (Exception error) { filePickerBusy = false; NativeRecordingPhotos.deletePhotoFiles(activity, dataDir, photoId); throw error; }
                return Unit.INSTANCE;
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        });
    }

    // The read and write grant on the camera output URI is revoked before the result is checked,
    // so it ends on both success and cancel. On OK for a recording that has not been cancelled,
    // RecordingPhotoTask runs with NoAction, since the camera has already written the file.
    @ActivityCallback public final void recordingPhotoCaptured(Invoke invoke, ActivityResult result) {
        runOnUi(invoke, () -> {
            try {
            filePickerBusy = false; File dataDir = resolveStorePath(invoke); String photoId = invoke.getArgs().getString("photoId"); NativeMediaFiles.requireUuid(photoId);
            String recordingId = invoke.getArgs().getString("recordingId"); NativeMediaFiles.requireUuid(recordingId);
            Context context = activity;
            String authority = context.getPackageName() + ".fileprovider";
            context.revokeUriPermission(FileProvider.getUriForFile(context, authority, NativeRecordingPhotos.cameraCacheFile(context, photoId)),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (result.getResultCode() == Activity.RESULT_OK && !NativeRecordingDrafts.isCancelled(dataDir, recordingId)) {
                photoExecutor.execute(new RecordingPhotoTask(
                    NoAction.INSTANCE, this, dataDir, recordingId, photoId, invoke));
            } else {
                NativeRecordingPhotos.deletePhotoFiles(context, dataDir, photoId); invoke.resolve();
            }
            return Unit.INSTANCE;
            } catch (Throwable throwable) { throw rethrow(throwable); }
        });
    }

    // Deletes a photo's blob, metadata and list entry once the list entry shows that recordingId
    // and handle both match. A missing entry resolves discarded:true without touching anything.
    @Command public final void discardRecordingPhoto(Invoke invoke) {
        runOnUi(invoke, () -> {
            try {
                File dataDir = resolveStorePath(invoke); String recordingId = invoke.getArgs().getString("recordingId");
                String photoId = invoke.getArgs().getString("photoId");
                File descriptor = NativeRecordingDrafts.photoListFile(dataDir, photoId);
                if (descriptor.exists()) {
                    JSONObject photo = NativeMediaFiles.readJson(descriptor);
                    // The descriptor must name this recording and use photoId as its handle, so
                    // one recording cannot discard another's photo.
                    if (!Objects.equals(photo.getString("recordingId"), recordingId) || !Objects.equals(photo.getString("handle"), photoId))
                        throw new IllegalArgumentException("invalid_recording_photo");
                    NativeRecordingDrafts.deleteFile(NativeMediaFiles.blobFile(dataDir, photoId)); NativeRecordingDrafts.deleteFile(NativeMediaFiles.jsonFile(dataDir, photoId)); NativeRecordingDrafts.deleteFile(descriptor);
                }
                resolveInvoke(invoke, new JSONObject().put("discarded", true));
                return Unit.INSTANCE;
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        });
    }

    // Deletes a finished recording's files. It refuses the active recording, recordings not
    // completed and recordings with captures still pending, and a recording with no files at all
    // is treated as already discarded.
    @Command public final void discardRecording(Invoke invoke) {
        runOnUi(invoke, () -> {
            try {
                String recordingId = invoke.getArgs().getString("recordingId"); NativeMediaFiles.requireUuid(recordingId);
                // The id of the recording the service is currently running can never be discarded
                // here.
                NativeRecordingService service = NativeRecordingService.instance; if (recordingId.equals(service != null ? service.getRecordingId() : null)) throw new IllegalArgumentException("recording_is_active");
                File dataDir = resolveStorePath(invoke);
                // When none of the three files exist, the call succeeds at once, so a repeated
                // discard is harmless.
                if (!NativeMediaFiles.recordingJsonFile(dataDir, recordingId).exists() && !NativeMediaFiles.blobFile(dataDir, recordingId).exists() && !NativeMediaFiles.jsonFile(dataDir, recordingId).exists()) {
                    resolveInvoke(invoke, new JSONObject().put("discarded", true)); return Unit.INSTANCE;
                }
                JSONObject recording = NativeMediaFiles.readJson(NativeMediaFiles.recordingJsonFile(dataDir, recordingId));
                // Interrupted or other non-completed recordings are kept for manual inspection
                // instead of being deleted.
                if (!"completed".equals(recording.getString("status"))) throw new IllegalArgumentException("recording_not_completed: 中断的录音需人工检查，不自动清理");
                if (NativeRecordingDrafts.countCaptures(dataDir, recordingId) != 0) throw new IllegalArgumentException("recording_capture_pending");
                // The stored handle must be a UUID equal to recordingId before
                // deleteRecordingFiles runs.
                NativeMediaFiles.requireUuid(recording.getString("handle")); if (!recording.getString("handle").equals(recordingId)) throw new IllegalArgumentException("invalid_recording_handle");
                NativeRecordingDrafts.deleteRecordingFiles(dataDir, recordingId); resolveInvoke(invoke, new JSONObject().put("discarded", true));
                return Unit.INSTANCE;
            } catch (Throwable throwable) {
                throw rethrow(throwable);
            }
        });
    }

    // Opens a document picker for any openable type; the store path is checked before the busy
    // flag is set.
    @Command public final void pickFile(Invoke invoke) {
        runOnUi(invoke, () -> {
            if (filePickerBusy) throw new IllegalStateException("file_picker_busy");
            resolveStorePath(invoke); filePickerBusy = true;
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(invoke, intent, "filePicked");
            } catch (Exception error) { filePickerBusy = false; throw error; }
            return Unit.INSTANCE;
        });
    }

    // Clears the busy flag on the callback's thread. On OK with a URI, the picked document is
    // imported on ioExecutor under a fresh random import id; otherwise the invoke resolves with no
    // value.
    @ActivityCallback public final void filePicked(Invoke invoke, ActivityResult result) {
        filePickerBusy = false;
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            if ((intent != null ? intent.getData() : null) != null) {
                ioExecutor.execute(new StorageActionTask(() -> {
                    File dataDir = resolveStorePath(invoke);
                    Uri uri = result.getData().getData();
                    String importId = UUID.randomUUID().toString();
                    resolveInvoke(invoke, NativeMediaImporter.importUri(activity, dataDir, uri, importId));
                    return Unit.INSTANCE;
                }, this, invoke, 4));
                return;
            }
        }
        invoke.resolve();
    }

    // Wraps the operation in StorageActionTask with selector 3 and queues it on ioExecutor.
    public final void runOnIoThread(Invoke invoke, Function0<Unit> operation) {
        ioExecutor.execute(new StorageActionTask(operation, invoke, 3));
    }

    // Wraps the operation in StorageActionTask with selector 1 and queues it on downloadExecutor.
    public final void runOnDownloadThread(Invoke invoke, Function0<Unit> operation) {
        downloadExecutor.execute(new StorageActionTask(operation, invoke, 1));
    }

    // Returns null when no shortcut request is present or it is JSON null. Otherwise both
    // shortcutRequestId and recordingId must be strings and NativeRecordingShortcuts must still
    // hold that pair as a pending start; any failed check throws recording_shortcut_expired.
    public final String getShortcutRequestId(Invoke invoke) {
        JSONObject input = invoke.getArgs(); if (!input.has("shortcutRequestId") || input.isNull("shortcutRequestId")) return null;
        Object requestId = input.opt("shortcutRequestId"), recordingId = input.opt("recordingId");
        String id = requestId instanceof String ? (String) requestId : null;
        String recording = recordingId instanceof String ? (String) recordingId : null;
        if (id == null || recording == null || !NativeRecordingShortcuts.INSTANCE.isPendingStart(activity, id, recording))
            throw new IllegalArgumentException("recording_shortcut_expired");
        return id;
    }

    // Runs MediaPluginTask with selector 1 on shortcutExecutor.
    @Command public final void peekRecordingShortcut(Invoke invoke) {
        shortcutExecutor.execute(new MediaPluginTask(this, invoke, 1));
    }

    // Runs MediaPluginTask with selector 0 on shortcutExecutor.
    @Command public final void ackRecordingShortcut(Invoke invoke) {
        shortcutExecutor.execute(new MediaPluginTask(this, invoke, 0));
    }

    // Posts a StorageActionTask with selector 2 through runOnUiThread, which runs it at once if
    // already on the UI thread and queues it otherwise.
    public final void runOnUi(Invoke invoke, Function0<Unit> operation) {
        activity.runOnUiThread(new StorageActionTask(operation, this, invoke, 2));
    }

    // Returns the canonical storePath only if it is an existing directory strictly inside the
    // app's canonical data directory. Canonical paths are compared, so links and ".." segments
    // cannot escape the data directory.
    public final File resolveStorePath(Invoke invoke) {
        try {
            File storePath = new File(invoke.getArgs().getString("storePath")).getCanonicalFile();
            if (!storePath.isDirectory()) throw new IllegalArgumentException("native_store_unavailable");
            File appRoot = new File(activity.getApplicationInfo().dataDir).getCanonicalFile();
            // The trailing separator needs a real child path: with app root /data/user/0/pkg,
            // /data/user/0/pkg/store passes, while /data/user/0/pkg2/store and the root itself
            // fail.
            if (!storePath.getPath().startsWith(appRoot.getPath() + File.separator)) throw new IllegalArgumentException("invalid_native_store");
            return storePath;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Recursively converts org.json values into plain Java: JSONObject becomes a LinkedHashMap,
    // JSONArray becomes a List, JSONObject.NULL becomes null, and any other value is returned
    // unchanged.
    public static Object toPlainValue(Object value) {
        try {
            if (value instanceof JSONObject) {
                JSONObject object = (JSONObject) value;
                Map<String, Object> result = new LinkedHashMap<>();
                // The key iterator is wrapped as an Iterable for the for-each loop; the
                // LinkedHashMap keeps keys in the order the JSONObject yields them.
                for (String key : (Iterable<String>) object::keys) result.put(key, toPlainValue(object.get(key)));
                return result;
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                List<Object> result = new java.util.ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) result.add(toPlainValue(array.get(i)));
                return result;
            }
            return value == JSONObject.NULL ? null : value;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /** 与 Kotlin 的 isBlank 一致：空串或全部为空白字符。 */
    private static boolean isBlank(String value) {
        // Returns true for an empty string. A character counts as blank if either isWhitespace or
        // isSpaceChar accepts it, so a no-break space, which only isSpaceChar accepts, is still
        // blank.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) return false;
        }
        return true;
    }

    // Throws the given Throwable as is, checked exceptions included, with no wrapping; the
    // unchecked cast to T hides it from the compiler. The declared return type lets callers write
    // throw rethrow(t) so the compiler treats that branch as ending.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
