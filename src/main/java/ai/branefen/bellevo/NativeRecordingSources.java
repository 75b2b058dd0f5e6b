/*
 * Lists stored folder sources, locates the per-source index and tree files in the store directory,
 * and queries a document provider for metadata. Metadata is reduced to a fingerprint string made
 * of document id, size, modification time and flags. hashSource compares that fingerprint before
 * and after streaming the content into SHA-256, so a document that changes during reading is
 * rejected. Errors are thrown as exceptions carrying short code strings.
 */
package ai.branefen.bellevo;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.AtomicFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads Android document metadata and verifies recording source content against stored fingerprints. */
public final class NativeRecordingSources {
    /**
     * Column order matters: documentToJson reads the cursor by index 0 to 5 in exactly this order.
     */
    public static final String[] documentProjection = {"document_id", "_display_name", "mime_type", "_size", "last_modified", "flags"};

    /**
     * Files accepted by the filter that fail to read or lack a field are skipped silently. A null
     * listing gives an empty list, and the result is sorted with CreatedAtComparator.
     */
    public static List<JSONObject> listFolders(File storeDir) {
        File[] sourceFiles = storeDir.listFiles(new SuffixFileFilter(3));
        if (sourceFiles == null) sourceFiles = new File[0];
        ArrayList<JSONObject> result = new ArrayList<JSONObject>();
        for (File file : sourceFiles) {
            JSONObject value = null;
            try {
                value = toFolderJson(NativeMediaFiles.readJson(file));
            } catch (Exception ignored) {}
            if (value != null) result.add(value);
        }
        return CollectionsKt.sortedWith(result, new CreatedAtComparator<JSONObject>());
    }

    /**
     * Copies only sourceId, name and createdAt and sets kind to folder; a missing or mistyped key
     * throws, which listFolders treats as a skip.
     */
    public static JSONObject toFolderJson(JSONObject value) throws JSONException {
        return new JSONObject().put("sourceId", value.getString("sourceId")).put("kind", "folder").put("name", value.getString("name")).put("createdAt", value.getLong("createdAt"));
    }

    /**
     * sourceId must pass requireUuid before it is used in a file name. A missing index reads as an
     * empty items array, and files over 16777216 bytes (16 MiB) are rejected before reading. The
     * reader is closed on both the success and the failure path.
     */
    public static JSONObject readSourceIndex(File storeDir, String sourceId) throws IOException, IllegalAccessException, InvocationTargetException, JSONException {
        NativeMediaFiles.requireUuid(sourceId);
        File indexFile = NativeMediaFiles.resolveInside(storeDir, sourceId + ".source-index.json");
        if (!indexFile.exists()) {
            JSONObject value = new JSONObject().put("items", new JSONArray());
            return value;
        }
        if (indexFile.length() > 16777216L) throw new IllegalArgumentException("invalid_recording_source_index");
        FileInputStream stream = new AtomicFile(indexFile).openRead();
        Charset charset = StandardCharsets.UTF_8;
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset), 8192);
        JSONObject index;
        try {
            index = new JSONObject(TextStreamsKt.readText(reader));
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(reader, th);
            }
        }
        reader.close();
        return index;
    }

    /**
     * A file counts as audio if its MIME type starts with audio/ or the lower-cased text after the
     * last dot in its name is a listed extension. For example, Memo.M4A with
     * application/octet-stream gives m4a and counts. A name with no dot gives an empty extension,
     * so only the MIME test applies.
     */
    public static boolean isAudioFile(JSONObject item) {
        String mime = item.optString("mime");
        String name = item.optString("name");
        return mime.startsWith("audio/") || SetsKt.setOf("m4a", "mp3", "wav", "aac", "ogg", "opus", "flac", "amr", "aiff", "aif").contains(StringsKt.substringAfterLast(name, '.', "").toLowerCase(Locale.ROOT));
    }

    /**
     * A null cursor means the provider is unavailable and an empty one means the item is gone; the
     * cursor is closed on every path.
     */
    public static JSONObject readDocumentMetadata(Context context, Uri uri) throws IOException, IllegalAccessException, InvocationTargetException, JSONException {
        Cursor cursor = context.getContentResolver().query(uri, documentProjection, null, null, null);
        if (cursor == null) throw new IllegalStateException("recording_source_unavailable");
        try {
            if (!cursor.moveToFirst()) throw new IllegalArgumentException("recording_source_item_not_found");
            JSONObject documentToJson = documentToJson(cursor);
            CloseableKt.closeFinally(cursor, null);
            return documentToJson;
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(cursor, th);
            }
        }
    }

    public static File getSourceTreeFile(File storeDir, String sourceId) {
        NativeMediaFiles.requireUuid(sourceId);
        return NativeMediaFiles.resolveInside(storeDir, sourceId + ".source-tree.json");
    }

    /**
     * The fingerprint is checked before the stream is opened, and reading stops with
     * file_too_large once the running count reaches 2,000,000,000 bytes. The digest bytes are
     * joined with no separator and no truncation (limit -1) using SourceHashHexFormatter.
     */
    public static String hashSource(Context context, Uri uri, String fingerprint) throws IOException, IllegalAccessException, InvocationTargetException, NoSuchAlgorithmException, JSONException {
        if (!Intrinsics.areEqual(sourceFingerprint(readDocumentMetadata(context, uri)), fingerprint)) {
            throw new IllegalArgumentException("recording_source_changed");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long size = 0;
        InputStream input = context.getContentResolver().openInputStream(uri);
        if (input != null) {
            try {
                byte[] buffer = new byte[131072];
                while (true) {
                    int count = input.read(buffer);
                    if (count < 0) break;
                    size += count;
                    if (size >= 2000000000) throw new IllegalArgumentException("file_too_large");
                    digest.update(buffer, 0, count);
                }
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    CloseableKt.closeFinally(input, th);
                }
            }
            input.close();
        }
        // A provider that returns no stream is reported as unavailable.
        if (input == null) throw new IllegalStateException("recording_source_unavailable");
        // The document must be unchanged after reading, including its size
        JSONObject reread = readDocumentMetadata(context, uri);
        // The counted bytes must also equal the reported byteLength, so a document whose size is
        // unknown (stored as -1) always fails here.
        if (!Intrinsics.areEqual(sourceFingerprint(reread), fingerprint) || size != reread.getLong("byteLength")) {
            throw new IllegalArgumentException("recording_source_changed");
        }
        byte[] digestBytes = digest.digest();
        return ArraysKt.joinToString(digestBytes, "", "", "", -1, "...", SourceHashHexFormatter.INSTANCE);
    }

    /**
     * Nullable columns get defaults: a fixed fallback name, application/octet-stream for the MIME
     * type, -1 for an unknown size and 0 for an unknown modification time. flags is read as-is.
     */
    public static JSONObject documentToJson(Cursor cursor) throws JSONException {
        JSONObject document = new JSONObject().put("documentId", cursor.getString(0));
        String name = cursor.getString(1);
        if (name == null) name = "录音";
        document.put("name", name);
        String mime = cursor.getString(2);
        if (mime == null) mime = "application/octet-stream";
        return document.put("mime", mime).put("byteLength", cursor.isNull(3) ? -1 : cursor.getLong(3)).put("modifiedAt", cursor.isNull(4) ? 0 : cursor.getLong(4)).put("flags", cursor.getLong(5));
    }

    /**
     * Example: id doc1, size 2048, modified 1700 and flags 4 give doc1:2048:1700:4; a change to
     * any of the four fields changes the string.
     */
    public static String sourceFingerprint(JSONObject metadata) throws JSONException {
        return metadata.getString("documentId") + ':' + metadata.getLong("byteLength") + ':' + metadata.getLong("modifiedAt") + ':' + metadata.getLong("flags");
    }
}
