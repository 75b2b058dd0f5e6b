/*
 * Holds the file helpers shared by the media code. Blob, metadata and recording files are named
 * after a UUID handle that is checked and resolved directly inside a root directory; JSON metadata
 * is read with a size cap and written through AtomicFile with owner-only permissions.
 * recoverRecordings combines these to repair and list recording files, and the remaining helpers
 * produce timestamps and convert JSON objects to maps.
 */
package ai.branefen.bellevo;

import android.util.AtomicFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class NativeMediaFiles {

    /**
     * Accepts root/name only when its absolute path equals its canonical form, so a name with ..
     * or a path through a symbolic link is refused; IOException is rethrown unchecked.
     */
    public static File resolveInside(final File root, final String name) {
        final File target = new File(root, name);
        try {
            if (!Intrinsics.areEqual(target.getCanonicalFile(), target.getAbsoluteFile()))
                throw new IllegalArgumentException("invalid_file_handle");
        } catch (final IOException error) {
            throw sneakyThrow(error);
        }
        return target;
    }

    public static void requireUuid(final String value) {
        // fromString throws on malformed text, and the round trip also rejects forms it accepts
        // but prints differently, such as uppercase or unpadded groups, so only the lowercase
        // 36-character form passes.
        if (!Intrinsics.areEqual(UUID.fromString(value).toString(), value))
            throw new IllegalArgumentException("invalid_file_handle");
    }

    public static File blobFile(final File root, final String handle) {
        requireUuid(handle);
        return resolveInside(root, handle + ".bin");
    }

    public static File jsonFile(final File root, final String handle) {
        requireUuid(handle);
        return resolveInside(root, handle + ".json");
    }

    public static File recordingJsonFile(final File root, final String recordingId) {
        requireUuid(recordingId);
        return resolveInside(root, recordingId + ".recording.json");
    }

    public static JSONObject readJson(final File file) throws IOException, IllegalAccessException,
            InvocationTargetException, JSONException {
        // Files larger than 16,384 bytes are refused before reading; the canonical check covers
        // callers that pass a File directly.
        if (!Intrinsics.areEqual(file.getCanonicalFile(), file.getAbsoluteFile()))
            throw new IllegalArgumentException("invalid_file_handle");
        if (file.length() > 16_384L)
            throw new IllegalArgumentException("invalid_file_metadata");
        // openRead restores the backup left by an unfinished write, so readers get the last
        // complete version.
        final FileInputStream input = new AtomicFile(file).openRead();
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(input, Charsets.UTF_8), 8192)) {
            return new JSONObject(TextStreamsKt.readText(reader));
        }
    }

    public static void writeJsonAtomically(final File file, final JSONObject value) throws IOException {
        final AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            output = atomicFile.startWrite();
            final byte[] payload = value.toString().getBytes(Charsets.UTF_8);
            output.write(payload);
            atomicFile.finishWrite(output);
            // Clearing access for everyone and then granting it to the owner leaves the file
            // readable and writable only by its owner; in the reverse order the clearing would
            // also remove the owner's access.
            file.setReadable(false, false);
            file.setReadable(true, true);
            file.setWritable(false, false);
            file.setWritable(true, true);
        } catch (final Exception error) {
            // output is null when startWrite itself failed, leaving nothing to discard; the error
            // is rethrown either way.
            if (output != null)
                atomicFile.failWrite(output);
            throw error;
        }
    }

    public static JSONObject createMetadata(
            final File root,
            final String handle,
            final String name,
            final String mime,
            final boolean complete
    ) throws IOException {
        // byteLength is the blob's current size, 0 if the blob does not exist.
        return new JSONObject(
                NativeSourceMetadata.buildFileMetadata(
                        handle,
                        name,
                        mime,
                        blobFile(root, handle).length(),
                        complete
                )
        );
    }

    /**
     * Returns recordings sorted by startedAt text in descending order, which follows time order
     * for timestamps in currentTimestamp's format; entries without startedAt sort last.
     */
    public static List<JSONObject> recoverRecordings(final File root) {
        // listFiles returns null when root is missing or unreadable, which is treated as no files.
        final File[] files = root.listFiles(new SuffixFileFilter(0));
        final List<JSONObject> pending = new ArrayList<>();
        for (final File file : files == null ? new File[0] : files) {
            // Any failure for one file, from unreadable JSON to a failed repair, silently skips
            // that file.
            try {
                final JSONObject recording = readJson(file);
                final String recordingId = recording.getString("recordingId");
                requireUuid(recordingId);
                if (NativeRecordingDrafts.isCancelled(root, recordingId)) {
                    NativeRecordingDrafts.finishCancellation(root, recordingId);
                    continue;
                }
                final NativeRecordingService service = NativeRecordingService.instance;
                // A recording left active by a service that is no longer running was interrupted.
                if (!Intrinsics.areEqual(service == null ? null : service.getRecordingId(), recordingId)
                        && CollectionsKt.listOf(new String[]{"recording", "paused"}).contains(recording.optString("status"))) {
                    // endedAt prefers the last checkpoint time and falls back to now.
                    recording.put("status", "interrupted")
                            .put("error", "录音服务已中断；已保留原始文件，完整性需检查")
                            .put("endedAt", recording.optString("checkpointAt", currentTimestamp()))
                            .put("byteLength", blobFile(root, recordingId).length());
                    // The media metadata, marked complete with the blob's current length, is
                    // written before the recording file, so a failed repair runs again next time.
                    writeJsonAtomically(
                            jsonFile(root, recordingId),
                            createMetadata(
                                    root,
                                    recordingId,
                                    recording.getString("name"),
                                    "audio/mp4",
                                    true
                            )
                    );
                    writeJsonAtomically(file, recording);
                }
                // capturePending is added after the writes, so it is returned but not persisted.
                pending.add(
                        recording.put(
                                "capturePending",
                                NativeRecordingDrafts.countCaptures(root, recordingId)
                        )
                );
            } catch (final Exception ignored) {
            }
        }
        // Newest recordings first.
        return CollectionsKt.sortedWith(
                pending,
                (Comparator<JSONObject>) (left, right) -> ComparisonsKt.compareValues(
                        right.optString("startedAt"),
                        left.optString("startedAt")
                )
        );
    }

    public static String currentTimestamp() {
        // Builds a formatter per call since SimpleDateFormat instances are not thread-safe; output
        // is UTC with milliseconds and a literal Z.
        final SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                Locale.US
        );
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date());
    }


    /**
     * Copies top-level entries in key order, turning JSON null into Java null; nested objects and
     * arrays stay as JSON values.
     */
    public static LinkedHashMap<String, Object> toMap(final JSONObject value) {
        try {
            final Iterator<String> keys = value.keys();
            final LinkedHashMap<String, Object> result = new LinkedHashMap<>();
            for (final Iterator iterator = SequencesKt.asSequence(keys).iterator(); iterator.hasNext(); ) {
                final String key = (String) iterator.next();
                result.put(key, value.isNull(key) ? null : value.get(key));
            }
            return result;
        } catch (final JSONException error) {
            throw sneakyThrow(error);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so the exception escapes unchanged; the
        // RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
