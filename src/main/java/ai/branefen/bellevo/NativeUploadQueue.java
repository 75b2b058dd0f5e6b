/*
 * Keeps upload tasks as JSON records, one per UUID-named file in an upload-queue directory inside
 * the given store directory, each written atomically and capped at 300000 bytes. Control requests
 * (cancel, ack, pause, resume) and pending listings run under one shared lock: they load records
 * through all or loadRecord, change them, and save them back with a fresh updatedAt. Pause, resume
 * and cancel bump a task's epoch. In-memory progress from recordProgress is merged into public
 * views only while its epoch matches and it is at most 1500 ms old. Validators check server URLs,
 * tokens and vault ids before they are stored or compared.
 */
package ai.branefen.bellevo;

import android.content.Context;
import android.util.AtomicFile;

import kotlin.Triple;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jdk7.AutoCloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Durable upload queue: one JSON record per task in the "upload-queue" directory.
public final class NativeUploadQueue {
    /**
     * Monitor for every read-modify-write of the record files: applyControl and listPending hold
     * it, and evictOldRecords is reached here only from inside applyControl's synchronized block.
     */
    public static final Object lock = new Object();
    /**
     * Maps progressKey(task) to Triple(epoch, loaded clamped to total, wall-clock millis). It is
     * guarded by its own monitor rather than lock, so recordProgress never waits on queue file
     * I/O.
     */
    public static final LinkedHashMap progressByKey = new LinkedHashMap<>();
    /**
     * States in which pause, resume and cancel leave a task untouched and ack is allowed;
     * isTerminal checks against this set.
     */
    public static final Set terminalStates = SetsKt.setOf(new String[]{"uploaded", "duplicate", "cancelled"});

    public static void writeRecord(File record, JSONObject value) throws IOException {
        final String jsonString = value.toString();
        final byte[] bytes = jsonString.getBytes(Charsets.UTF_8);
        // The cap is checked on the encoded bytes before any file is opened; readRecord applies
        // the same 300000 limit, so anything written here can be read back.
        if (bytes.length > 300000) {
            throw new IllegalArgumentException("invalid_upload_record");
        }
        final AtomicFile atomicFile = new AtomicFile(record);
        FileOutputStream startWrite = null;
        try {
            startWrite = atomicFile.startWrite();
            startWrite.write(bytes);
            atomicFile.finishWrite(startWrite);
            // Clears read and write access for everyone, then grants it back to the file owner
            // only.
            record.setReadable(false, false);
            record.setReadable(true, true);
            record.setWritable(false, false);
            record.setWritable(true, true);
        } catch (Exception e) {
            // startWrite is still null when AtomicFile.startWrite itself threw, so there is no
            // stream to discard; otherwise failWrite abandons the new content and the previous
            // record is kept.
            if (startWrite != null) {
                atomicFile.failWrite(startWrite);
            }
            throw e;
        }
    }

    /**
     * Returns every task record in file-name order; scope.json and non-.json names are skipped,
     * and a null directory listing counts as empty.
     */
    public static ArrayList<JSONObject> all(File file) {
        File[] files = queueDir(file).listFiles();
        if (files == null) {
            files = new File[0];
        }

        ArrayList candidates = new ArrayList<>();
        for (File child : files) {
            if (!Intrinsics.areEqual(child.getName(), "scope.json") && child.getName().endsWith(".json")) {
                candidates.add(child);
            }
        }

        // The count is checked before any file is read, so more than 2000 record files fails the
        // whole listing instead of truncating it.
        if (candidates.size() > 2000) {
            throw new IllegalArgumentException("native_upload_queue_full");
        }
        // Sorting by name gives a repeatable order, which for UUID-named files is not creation
        // order.
        Iterable sorted = (Iterable) CollectionsKt.sortedWith(candidates, new RecordNameComparator<>());
        ArrayList records = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sorted, 10));

        for (File child : (Iterable<File>) sorted) {
            JSONObject record;
            try {
                // Any read, parse or check failure on one file, including an id that is not a
                // UUID, becomes native_upload_queue_corrupt for the whole listing, and the
                // original cause is dropped.
                record = readRecord(child);
                String id = record.getString("id");
                NativeMediaFiles.requireUuid(id);
                // The stored id must equal the file name without .json, so a record whose id is X
                // found under Y.json is rejected.
                if (!Intrinsics.areEqual(id + ".json", child.getName())) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
            } catch (Exception e) {
                throw new IllegalStateException("native_upload_queue_corrupt");
            }
            records.add(record);
        }

        return records;
    }

    public static JSONObject loadRecord(File file, String id) {
        return readRecord(recordFile(file, id));
    }

    // Every read-modify-write of the queue runs under the shared lock.
    public static JSONObject applyControl(File file, String control, JSONObject request) {
        // Handles one control request for the task named by request.id. A cancel for an id with no
        // record writes a cancelled placeholder marked notEnqueued. Every other path loads the
        // record, requires the request's destination and vault to match it, then applies ack,
        // pause, resume or cancel. Terminal tasks ignore pause, resume, cancel and any
        // unrecognised control, and just return their current view.
        try {
            synchronized (lock) {
                String id = request.getString("id");
                NativeMediaFiles.requireUuid(id);
                // Only a cancel may create a record here; the placeholder starts at epoch 1 with
                // zero counters, and its cancelled state makes isTerminal treat it like any
                // finished task.
                if (control.equals("cancel") && !recordFile(file, id).exists()) {
                    String destination = request.getString("destination");
                    validateServer(destination);
                    String vaultId = request.getString("vaultId");
                    validateVaultId(vaultId);
                    // Runs before the placeholder is saved, so a full queue rejects the cancel
                    // with native_upload_queue_full and no record is added.
                    evictOldRecords(file);
                    JSONObject record = new JSONObject()
                        .put("id", id)
                        .put("destination", destination)
                        .put("vaultId", vaultId)
                        .put("state", "cancelled")
                        .put("epoch", 1)
                        .put("notEnqueued", true)
                        .put("loaded", 0)
                        .put("total", 0)
                        .put("uploadedChunks", new JSONArray())
                        .put("nextAttemptAt", 0)
                        .put("attempts", 0)
                        .put("acknowledged", false);
                    saveRecord(file, record);
                    return toPublicView(file, record);
                }

                JSONObject task = loadRecord(file, id);
                checkScope(task, request);
                JSONObject result;
                if (control.equals("ack")) {
                    if (!isTerminal(task)) {
                        throw new IllegalArgumentException("native_upload_not_complete");
                    }

                    // A cancelled task can be acknowledged only once NativeUploadTaskLease reports
                    // its lease available; otherwise native_upload_stopping is thrown and nothing
                    // is changed.
                    if (Intrinsics.areEqual(task.optString("state"), "cancelled")) {
                        String taskId = task.getString("id");
                        if (!NativeUploadTaskLease.Companion.isLeaseAvailable(file, taskId)) {
                            throw new IllegalArgumentException("native_upload_stopping");
                        }
                    }

                    // Pins are released before chunks is removed because releasePins finds the pin
                    // files through that array; the reverse order would leave them on disk. The
                    // four removals then strip exactly the fields evictOldRecords treats as
                    // payload.
                    releasePins(file, task);
                    task.remove("serverToken");
                    task.remove("chunks");
                    task.remove("response");
                    task.remove("descriptor");
                    task.put("acknowledged", true);
                    saveRecord(file, task);
                    return toPublicView(file, task);
                }

                if (!isTerminal(task)) {
                    switch (control) {
                        case "pause":
                            task.put("state", "paused")
                                .put("pauseReason", "user")
                                .put("lastError", JSONObject.NULL);
                            // Each pause, resume and cancel bumps epoch, so progress stored under
                            // the previous epoch no longer matches in mergeProgress.
                            task.put("epoch", task.optLong("epoch") + 1L);
                            saveRecord(file, task);
                            result = toPublicView(file, task);
                            break;
                        case "resume":
                            // Besides the request scope checked above, resume needs the stored
                            // scope.json to match the task; a missing scope file reads as null and
                            // also fails.
                            if (!isSameScope(task, readScope(file))) {
                                throw new IllegalArgumentException("transfer_scope_changed");
                            }

                            // A new token is optional; when present it is validated and replaces
                            // the stored one before the task is requeued.
                            if (request.has("serverToken")) {
                                String serverToken = request.getString("serverToken");
                                validateToken(serverToken);
                                task.put("serverToken", serverToken);
                            }

                            // scheduleRetry picks queued or a server-imposed wait; attempts
                            // restarts at 0 either way.
                            scheduleRetry(task);
                            task.put("attempts", 0);
                            task.put("epoch", task.optLong("epoch") + 1L);
                            saveRecord(file, task);
                            result = toPublicView(file, task);
                            break;
                        case "cancel":
                            task.put("state", "cancelled");
                            // Clears the pause reason, error and retry time, so the cancelled task
                            // carries no pending schedule.
                            task.put("pauseReason", JSONObject.NULL).put("lastError", JSONObject.NULL).put("nextAttemptAt", 0);
                            task.put("epoch", task.optLong("epoch") + 1L);
                            saveRecord(file, task);
                            result = toPublicView(file, task);
                            break;
                        default:
                            // Reached only for non-terminal tasks; the same unknown control on a
                            // terminal task returns its view without error.
                            throw new IllegalStateException("invalid_upload_control");
                    }
                } else {
                    result = toPublicView(file, task);
                }

                return result;
            }
        } catch (Throwable thrown) {
            // Rethrows checked exceptions such as JSONException and IOException unchanged without
            // declaring them.
            throw sneakyThrow(thrown);
        }
    }

    // Only https, or plain http to a loopback host, pointing at the transfers API.
    public static void validateServer(String server) {
        URI uri;
        try {
            uri = new URI(server);
        } catch (Exception e) {
            throw new IllegalStateException("invalid_transfer_server");
        }
        checks: {
            if (uri.getUserInfo() == null && uri.getRawQuery() == null && uri.getRawFragment() == null
                    && uri.getHost() != null && (Intrinsics.areEqual(uri.getScheme(), "https") || Intrinsics.areEqual(uri.getScheme(), "http")
                    && CollectionsKt.listOf(new String[]{"localhost", "127.0.0.1", "[::1]", "::1"}).contains(uri.getHost()))) {
                String rawPath = uri.getRawPath();
                if (rawPath.endsWith("/api/transfers") && !rawPath.contains("..") && !rawPath.contains("%")) {
                    for (int i = 0; i < server.length(); i++) {
                        char c = server.charAt(i);
                        if (Character.isISOControl(c) || c == '\\') {
                            // Leaves the labelled block and falls through to the rejection below.
                            break checks;
                        }
                    }
                    if (server.length() <= 2048) {
                        return;
                    }
                }
            }
        }
        throw new IllegalArgumentException("invalid_transfer_server");
    }

    public static File queueDir(File file) {
        // mkdir creates only the last directory, so the store directory itself must already exist.
        File dir = NativeMediaFiles.resolveInside(file, "upload-queue");
        if (!dir.exists() && !dir.mkdir()) {
            throw new IllegalStateException("native_upload_store_unavailable");
        }
        return dir;
    }

    public static File recordFile(File file, String id) {
        // This also creates the queue directory if needed, and the id is checked as a UUID before
        // it becomes part of a file name.
        File dir = queueDir(file);
        NativeMediaFiles.requireUuid(id);
        return NativeMediaFiles.resolveInside(dir, id.concat(".json"));
    }

    // Evicts the oldest acknowledged, payload-free terminal records once the queue grows
    // large, then rejects new work when the queue is still full.
    public static void evictOldRecords(File file) {
        try {
            ArrayList records = all(file);
            ArrayList entries = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(records, 10));
            for (Object o : records) {
                JSONObject record = (JSONObject) o;
                String id = record.getString("id");
                boolean acknowledged = record.optBoolean("acknowledged");
                boolean terminal = isTerminal(record);
                // A record holding any of these keys counts as carrying payload; ack removes
                // exactly these four.
                boolean hasPayload = record.has("chunks") || record.has("serverToken") || record.has("descriptor")
                        || record.has("response");
                // updatedAt, stamped by saveRecord, is the age passed to the policy; a missing
                // value reads as 0.
                long updatedAt = record.optLong("updatedAt");
                entries.add(new NativeUploadReceiptPolicy.Entry(id, acknowledged, terminal, hasPayload, updatedAt));
            }

            // Below 1500 records nothing is evicted. Above it, the oldest acknowledged, payload-free
            // terminal records are evicted until 1000 of them remain.
            List evictIds = NativeUploadReceiptPolicy.idsToEvict(entries);

            for (String id : (List<String>) evictIds) {
                // A null lease means the task is held elsewhere, so its record is kept this round.
                NativeUploadTaskLease lease = NativeUploadTaskLease.Companion.acquire(file, id);
                if (lease == null) {
                    continue;
                }
                try {
                    // The record and lease file are deleted while the lease is held; closeFinally
                    // then closes the lease and attaches any close failure to the original
                    // exception.
                    new AtomicFile(recordFile(file, id)).delete();
                    lease.deleteLeaseFile();
                } catch (Throwable e) {
                    try {
                        throw e;
                    } finally {
                        AutoCloseableKt.closeFinally(lease, e);
                    }
                }
                AutoCloseableKt.closeFinally(lease, null);
            }

            // Re-lists only when something was deleted, so the room check below sees the current
            // files.
            if (!evictIds.isEmpty()) {
                records = all(file);
            }

            // Room requires fewer than 2000 records and fewer than 100 unacknowledged ones; for
            // example, 1200 records with 100 unacknowledged still throws native_upload_queue_full.
            boolean hasRoom = false;
            if (records.size() < 2000) {
                int pending = 0;
                for (Object o : records) {
                    if (!((JSONObject) o).optBoolean("acknowledged")) {
                        pending++;
                    }
                }
                if (pending < 100) {
                    hasRoom = true;
                }
            }
            if (!hasRoom) {
                throw new IllegalArgumentException("native_upload_queue_full");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static boolean isSameScope(JSONObject task, JSONObject scope) {
        // A null scope, as readScope returns when scope.json is absent, never matches; otherwise
        // destination and vaultId must be equal, with missing fields read as empty strings.
        return scope != null && Intrinsics.areEqual(task.optString("destination"), scope.optString("destination"))
                && Intrinsics.areEqual(task.optString("vaultId"), scope.optString("vaultId"));
    }

    public static String hash(byte[] bytes) throws IOException, NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        // Hex-encodes the 32-byte digest into 64 lowercase characters; limit -1 disables
        // truncation, so the '...' marker is never used.
        return ArraysKt.joinToString(digest, "", "", "", -1, "...", Sha256HexFormatter.INSTANCE);
    }

    public static String hashFile(File file) throws IOException, IllegalAccessException, InvocationTargetException,
            NoSuchAlgorithmException {
        // Streams the file through the digest in 131072-byte reads, so large files are never held
        // in memory, then formats the digest the same way as hash.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        FileInputStream stream = new FileInputStream(file);
        try {
            byte[] buffer = new byte[131072];
            while (true) {
                int read = stream.read(buffer);
                if (read < 0) {
                    break;
                }
                digest.update(buffer, 0, read);
            }
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                CloseableKt.closeFinally(stream, e);
            }
        }
        // The normal path closes the stream here; the failure path closes it through closeFinally
        // with the failure attached.
        stream.close();
        byte[] bytes = digest.digest();
        return ArraysKt.joinToString(bytes, "", "", "", -1, "...", FileSha256HexFormatter.INSTANCE);
    }

    public static boolean isTerminal(JSONObject task) {
        // A record without a state reads as an empty string and is never terminal.
        return terminalStates.contains(task.optString("state"));
    }

    // Releases pins of terminal records and returns public views of unacknowledged ones.
    public static ArrayList listPending(File file) {
        // Pin release runs on every listing, for acknowledged terminal records too. Repeating it
        // is harmless because it deletes only pins that still exist and name this task. The views
        // keep the file-name order of all.
        ArrayList pending;
        synchronized (lock) {
            ArrayList records = all(file);
            for (Object o : records) {
                JSONObject record = (JSONObject) o;
                if (isTerminal(record)) {
                    releasePins(file, record);
                }
            }

            ArrayList unacknowledged = new ArrayList<>();
            for (Object o : records) {
                if (!((JSONObject) o).optBoolean("acknowledged")) {
                    unacknowledged.add(o);
                }
            }

            pending = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(unacknowledged, 10));
            for (Object o : unacknowledged) {
                pending.add(toPublicView(file, (JSONObject) o));
            }
        }
        return pending;
    }

    // Adds recent in-memory transfer progress to the view of an active task.
    public static void mergeProgress(JSONObject task, JSONObject view) throws JSONException {
        // Progress is attached only while the task is uploading or downloading, the stored epoch
        // equals the task's, and the entry is 0 to 1500 ms old. One written 1200 ms ago is shown;
        // one written 1600 ms ago, or stamped in the future, is not. Entries for tasks in any
        // other state are removed here.
        synchronized (progressByKey) {
            String key = progressKey(task);
            if (!CollectionsKt.listOf(new String[]{"uploading", "downloading"}).contains(task.optString("state"))) {
                progressByKey.remove(key);
            } else {
                Triple progress = (Triple) progressByKey.get(key);
                if (progress != null) {
                    long epoch = ((Number) progress.getFirst()).longValue();
                    long loaded = ((Number) progress.getSecond()).longValue();
                    long updatedAt = ((Number) progress.getThird()).longValue();
                    if (epoch == task.optLong("epoch")) {
                        long age = System.currentTimeMillis() - updatedAt;
                        if (0L <= age && age < 1501L) {
                            view.put("transferredLoaded", loaded).put("progressUpdatedAt", updatedAt);
                        }
                    }
                }
            }
        }
    }

    public static String progressKey(JSONObject task) {
        // Joins destination, vault, id and direction with newlines, so an upload and a download of
        // the same id in the same vault keep separate progress entries.
        return new StringBuilder().append(task.optString("destination")).append('\n')
                .append(task.optString("vaultId")).append('\n').append(task.optString("id")).append('\n')
                .append(task.has("downloadedChunks") ? "download" : "upload").toString();
    }

    public static JSONObject readRecord(File file) {
        try {
            // Rejects a path whose canonical form differs from its absolute form, such as one
            // through a symbolic link or with '..', and any file over 300000 bytes. It then reads
            // the whole text and parses it as one JSON object.
            if (!Intrinsics.areEqual(file.getCanonicalFile(), file.getAbsoluteFile()) || file.length() > 300000L) {
                throw new IllegalArgumentException("invalid_upload_record");
            }
            FileInputStream stream = new AtomicFile(file).openRead();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charsets.UTF_8), 8192);
            JSONObject record;
            try {
                record = new JSONObject(TextStreamsKt.readText(reader));
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    CloseableKt.closeFinally(reader, e);
                }
            }
            reader.close();
            return record;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static long nextAttemptAt(JSONObject task) {
        // Returns the later of the local and server retry times, each 0 when absent; for example,
        // 1000 and 5000 give 5000.
        return Math.max(task.optLong("nextAttemptAt"), task.optLong("serverRetryAt"));
    }

    public static void releasePins(File file, JSONObject task) {
        try {
            // A cancelled task whose lease is still unavailable keeps its pins. Otherwise each
            // chunk handle names a pin file <handle>.upload-pin.json in the directory passed in,
            // and that pin is deleted only when it records this task's id, so a pin naming another
            // task stays. A task without chunks releases nothing.
            if (Intrinsics.areEqual(task.optString("state"), "cancelled")) {
                String id = task.getString("id");
                if (!NativeUploadTaskLease.Companion.isLeaseAvailable(file, id)) {
                    return;
                }
            }
            JSONArray chunks = task.optJSONArray("chunks");
            if (chunks != null) {
                int length = chunks.length();
                for (int i = 0; i < length; i++) {
                    String handle = chunks.getJSONObject(i).getString("handle");
                    NativeMediaFiles.requireUuid(handle);
                    File pin = NativeMediaFiles.resolveInside(file, handle.concat(".upload-pin.json"));
                    if (pin.exists() && Intrinsics.areEqual(readRecord(pin).optString("id"), task.getString("id"))) {
                        NativeRecordingDrafts.deleteFile(pin);
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void recordProgress(JSONObject task, long loaded) {
        synchronized (progressByKey) {
            // Stores loaded clamped to the task's total, with the current epoch and time; loaded
            // 5000 with total 4096 is kept as 4096, and a task without total stores 0.
            progressByKey.put(progressKey(task),
                    new Triple(task.optLong("epoch"), Math.min(loaded, task.optLong("total")),
                    System.currentTimeMillis()));
        }
    }

    public static void checkScope(JSONObject task, JSONObject request) throws JSONException {
        // The requested destination is validated before it is compared, and the vault only after
        // the destinations match. Any mismatch ends in transfer_scope_changed; a malformed value
        // ends in the validator's own error.
        String destination = task.getString("destination");
        String requestedDestination = request.getString("destination");
        validateServer(requestedDestination);
        if (Intrinsics.areEqual(destination, requestedDestination)) {
            String vaultId = task.getString("vaultId");
            String requestedVaultId = request.getString("vaultId");
            validateVaultId(requestedVaultId);
            if (Intrinsics.areEqual(vaultId, requestedVaultId)) {
                return;
            }
        }
        throw new IllegalArgumentException("transfer_scope_changed");
    }

    // Requeues a task, or holds it until the server's retry time has passed.
    public static void scheduleRetry(JSONObject task) throws JSONException {
        // If serverRetryAt is two hours ahead, the result is waiting_network with nextAttemptAt
        // set to serverRetryAt and lastError taken from serverRetryCode (default
        // transfer_http_429). More than 86400000 ms ahead gives blocked. A past or missing
        // serverRetryAt gives queued with nextAttemptAt 0.
        long wait = task.optLong("serverRetryAt") - System.currentTimeMillis();
        Object none = JSONObject.NULL;
        task.put("pauseReason", none);
        if (wait > 0L) {
            task.put("state", wait > 86400000L ? "blocked" : "waiting_network")
                    .put("nextAttemptAt", task.optLong("serverRetryAt"))
                    .put("lastError", task.optString("serverRetryCode", "transfer_http_429"));
            return;
        }
        task.put("state", "queued").put("nextAttemptAt", 0).put("lastError", none);
    }

    public static File storeDir(Context context) {
        try {
            // The store is native-media under the app's canonical data directory. It must resolve
            // to that same path, so a symbolic link in its place is rejected, and mkdir creates
            // only that last level.
            File dir = new File(new File(context.getApplicationInfo().dataDir).getCanonicalFile(), "native-media");
            if (!Intrinsics.areEqual(dir.getCanonicalFile(), dir.getAbsoluteFile())) {
                throw new IllegalArgumentException("invalid_native_store");
            }
            if (!dir.exists() && !dir.mkdir()) {
                throw new IllegalStateException("native_store_unavailable");
            }
            return dir;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void saveRecord(File file, JSONObject task) throws IOException, JSONException {
        // Stamps updatedAt on the caller's object before writing; this is the value
        // evictOldRecords reads as the record's age.
        task.put("updatedAt", System.currentTimeMillis());
        String id = task.getString("id");
        writeRecord(recordFile(file, id), task);
    }

    public static JSONObject readScope(File file) {
        // The scope lives in the queue directory under the one name all() skips; null means no
        // scope has been written.
        File scope = NativeMediaFiles.resolveInside(queueDir(file), "scope.json");
        if (!scope.exists()) {
            return null;
        }
        return readRecord(scope);
    }

    public static JSONObject toPublicView(File file, JSONObject task) {
        try {
            JSONObject view = new JSONObject();
            // Copies only the listed keys, so serverToken, chunks and descriptor never appear in a
            // view; missing keys are left out rather than set to null.
            for (String key : (List<String>) CollectionsKt.listOf(new String[]{"id", "destination", "vaultId", "state", "pauseReason",
                    "uploadedChunks", "loaded", "total", "lastError", "updatedAt", "nextAttemptAt", "attempts",
                    "response", "receipt", "acknowledged", "notEnqueued"})) {
                if (task.has(key)) {
                    view.put(key, task.get(key));
                }
            }
            if (Intrinsics.areEqual(task.optString("state"), "cancelled")) {
                String id = task.getString("id");
                // transportStopped reports whether a cancelled task's lease is free, the same
                // condition ack requires.
                view.put("transportStopped", NativeUploadTaskLease.Companion.isLeaseAvailable(file, id));
            }
            mergeProgress(task, view);
            return view;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void validateToken(String token) {
        // Accepts 1 to 4096 characters with no control characters; an empty or 4097-character
        // token throws invalid_transfer_token.
        int length = token.length();
        checks: {
            if (1 <= length && length < 4097) {
                for (int i = 0; i < token.length(); i++) {
                    if (Character.isISOControl(token.charAt(i))) {
                        break checks;
                    }
                }
                return;
            }
        }
        throw new IllegalArgumentException("invalid_transfer_token");
    }

    public static void validateVaultId(String vaultId) {
        // Requires the literal prefix lbv1. followed by exactly 24 letters, digits, '_' or '-',
        // matched against the whole string.
        Pattern pattern = Pattern.compile("lbv1\\.[A-Za-z0-9_-]{24}");
        if (!pattern.matcher(vaultId).matches()) {
            throw new IllegalArgumentException("invalid_transfer_vault");
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The RuntimeException return type lets callers write throw sneakyThrow(x) so the compiler
        // sees the branch end; the cast to T is erased, so the original throwable propagates as
        // is.
        throw (T) thrown;
    }
}
