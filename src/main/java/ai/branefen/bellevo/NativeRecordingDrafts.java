/*
 * Keeps per-recording draft state as files under a root directory: a cancellation marker, capture
 * records and photo records, plus the recording's own blob and JSON files. cancel writes the
 * marker, finishCancellation requires it before deleteRecordingFiles removes photo files and then
 * the recording's files. Record lookups scan root for a file suffix and keep only readable JSON
 * whose "recordingId" matches. photos returns matched photo records sorted by
 * CapturedAtComparator, or an empty list once a marker exists. cancel and deleteRecordingFiles
 * rethrow any Throwable unchanged through sneakyThrow.
 */
package ai.branefen.bellevo;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public final class NativeRecordingDrafts {
    /**
     * Repeat calls are idempotent: an existing marker is read back and returned as stored, so the
     * first cancelledAt is kept and ownership is not rechecked.
     */
    public static org.json.JSONObject cancel(java.io.File root, String id) {
        try {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(root, "root");
            NativeMediaFiles.requireUuid(id);
            java.io.File resolveInside = NativeMediaFiles.resolveInside(root, id.concat(".cancelled.json"));
            if (resolveInside.exists()) {
                return NativeMediaFiles.readJson(resolveInside);
            }
            // Runs before the marker is written, so a failed ownership check leaves no marker and
            // isCancelled stays false.
            verifyOwnership(root, id);
            org.json.JSONObject put = new org.json.JSONObject().put("recordingId", id).put("status", "cancelled").put("cancelledAt", NativeMediaFiles.currentTimestamp());
            kotlin.jvm.internal.Intrinsics.checkNotNull(put);
            NativeMediaFiles.writeJsonAtomically(resolveInside, put);
            return put;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public static boolean isCancelled(java.io.File root, String id) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(root, "root");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(id, "id");
        NativeMediaFiles.requireUuid(id);
        return NativeMediaFiles.resolveInside(root, id.concat(".cancelled.json")).exists();
    }

    public static java.io.File captureFile(java.io.File root, String id) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(root, "root");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(id, "id");
        NativeMediaFiles.requireUuid(id);
        return NativeMediaFiles.resolveInside(root, id.concat(".capture.json"));
    }

    public static void finishCancellation(java.io.File root, String id) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(root, "root");
        // Deletion happens only once the marker exists on disk. The marker itself is never deleted
        // here, so afterwards isCancelled stays true and photos keeps returning an empty list.
        if (!isCancelled(root, id)) {
            throw new IllegalStateException("recording_cancellation_not_persisted");
        }
        deleteRecordingFiles(root, id);
    }

    public static void deleteRecordingFiles(java.io.File root, String id) {
        try {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(root, "root");
            // Photo files go first and the recording JSON last. verifyOwnership needs that JSON
            // whenever the blob or JSON file remains, so if a delete fails midway, a retry still
            // passes the check.
            verifyOwnership(root, id);
            ArrayList records = loadMatchingRecords(root, ".photo.json", id);
            int size = records.size();
            int i = 0;
            while (i < size) {
                Object o = records.get(i);
                i++;
                kotlin.Pair pair = (kotlin.Pair) o;
                java.io.File recordFile = (java.io.File) pair.getFirst();
                org.json.JSONObject record = (org.json.JSONObject) pair.getSecond();
                String string = record.getString("handle");
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                NativeMediaFiles.requireUuid(string);
                // A record whose photoId differs from its handle aborts the whole call with that
                // photo's files untouched, though photos handled earlier in the loop are already
                // gone.
                if (!kotlin.jvm.internal.Intrinsics.areEqual(record.getString("photoId"), string)) {
                    throw new IllegalArgumentException("invalid_recording_photo");
                }
                deleteFile(NativeMediaFiles.blobFile(root, string));
                deleteFile(NativeMediaFiles.jsonFile(root, string));
                deleteFile(recordFile);
            }
            deleteFile(NativeMediaFiles.blobFile(root, id));
            deleteFile(NativeMediaFiles.jsonFile(root, id));
            deleteFile(NativeMediaFiles.recordingJsonFile(root, id));
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * A missing file counts as deleted; only an existing file that File.delete cannot remove
     * throws.
     */
    public static void deleteFile(java.io.File file) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(file, "file");
        if (file.exists() && !file.delete()) {
            throw new IllegalStateException("native_recording_delete_failed");
        }
    }

    public static ArrayList loadMatchingRecords(java.io.File root, String suffix, String recordingId) {
        // File.listFiles returns null when root is not a directory or cannot be read, which is
        // treated as no matches.
        java.io.File[] listFiles = root.listFiles(new NameSuffixFilter(suffix));
        if (listFiles == null) {
            listFiles = new java.io.File[0];
        }
        ArrayList arrayList = new ArrayList<>();
        for (java.io.File file : listFiles) {
            kotlin.Pair pair = null;
            try {
                kotlin.jvm.internal.Intrinsics.checkNotNull(file);
                org.json.JSONObject jSONObject = NativeMediaFiles.readJson(file);
                // Files whose recordingId differs, and files that fail to read or parse, are
                // dropped without error.
                if (!kotlin.jvm.internal.Intrinsics.areEqual(jSONObject.optString("recordingId"), recordingId)) {
                    jSONObject = null;
                }
                if (jSONObject != null) {
                    pair = new kotlin.Pair(file, jSONObject);
                }
            } catch (Exception e5) {
                // Unreadable records are skipped.
            }
            if (pair != null) {
                arrayList.add(pair);
            }
        }
        return arrayList;
    }

    /**
     * recordingId is not passed through requireUuid here, unlike in photos.
     */
    public static int countCaptures(java.io.File root, String recordingId) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(root, "root");
        return loadMatchingRecords(root, ".capture.json", recordingId).size();
    }

    public static java.io.File photoListFile(java.io.File root, String id) {
        NativeMediaFiles.requireUuid(id);
        return NativeMediaFiles.resolveInside(root, id.concat(".photo.json"));
    }

    public static List photos(java.io.File root, String recordingId) {
        NativeMediaFiles.requireUuid(recordingId);
        if (isCancelled(root, recordingId)) {
            return kotlin.collections.CollectionsKt.emptyList();
        }
        ArrayList records = loadMatchingRecords(root, ".photo.json", recordingId);
        // Presizes the output to the number of matched records.
        ArrayList arrayList = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(records, 10));
        int size = records.size();
        int i = 0;
        while (i < size) {
            Object o = records.get(i);
            i++;
            arrayList.add((org.json.JSONObject) ((kotlin.Pair) o).getSecond());
        }
        // Returns a sorted copy, so the order of listFiles does not leak to callers.
        return kotlin.collections.CollectionsKt.sortedWith(arrayList, new CapturedAtComparator<>());
    }

    // Existing files of a recording must be owned by that recording before they are touched.
    public static void verifyOwnership(java.io.File root, String recordingId) throws IOException, IllegalAccessException, InvocationTargetException, JSONException {
        java.io.File recordingJsonFile = NativeMediaFiles.recordingJsonFile(root, recordingId);
        // If none of the three files exists there is nothing to protect and the check passes. For
        // example, if only the blob exists, the next test throws recording_target_not_owned.
        if (recordingJsonFile.exists() || NativeMediaFiles.blobFile(root, recordingId).exists() || NativeMediaFiles.jsonFile(root, recordingId).exists()) {
            if (!recordingJsonFile.exists()) {
                throw new IllegalArgumentException("recording_target_not_owned");
            }
            org.json.JSONObject readJson = NativeMediaFiles.readJson(recordingJsonFile);
            // Both fields must equal the id; a missing key makes getString throw JSONException
            // rather than pass.
            if (!kotlin.jvm.internal.Intrinsics.areEqual(readJson.getString("recordingId"), recordingId) || !kotlin.jvm.internal.Intrinsics.areEqual(readJson.getString("handle"), recordingId)) {
                throw new IllegalArgumentException("recording_target_not_owned");
            }
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the Throwable is rethrown as is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
