package ai.branefen.bellevo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Copies a content URI into the store: the bytes as the blob {@code <handle>.bin}, then the
 * metadata {@code <handle>.json} (handle, name, mime, byteLength, owned, complete) that the readers
 * of the store expect. Returns that metadata.
 */
public final class NativeMediaImporter {

    /** A picked file (filePicked), a recording source item or a shared stream (TaskRunnable kind 2). */
    public static JSONObject importUri(Context context, File storeDir, Uri uri, String handle) {
        try {
            ContentResolver resolver = context.getContentResolver();
            // The provider's display name; a missing one becomes the placeholder name of
            // NativeSourceMetadata.sanitizeName.
            String name = "";
            try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) name = cursor.getString(0);
            }
            String mime = resolver.getType(uri);
            if (mime == null || mime.isEmpty()) mime = "application/octet-stream";
            File blob = NativeMediaFiles.blobFile(storeDir, handle);
            File json = NativeMediaFiles.jsonFile(storeDir, handle);
            try {
                try (InputStream input = resolver.openInputStream(uri)) {
                    if (input == null) throw new IllegalStateException("file_source_unavailable");
                    try (FileOutputStream output = new FileOutputStream(blob)) {
                        byte[] buffer = new byte[131072];
                        for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) output.write(buffer, 0, read);
                        // The bytes reach the disk before the metadata marks the file complete.
                        output.getFD().sync();
                    }
                }
                // byteLength is the length of the blob as written.
                JSONObject metadata = NativeMediaFiles.createMetadata(storeDir, handle, name, mime, true);
                NativeMediaFiles.writeJsonAtomically(json, metadata);
                return metadata;
            } catch (Throwable error) {
                // A failed import leaves neither a partial blob nor its metadata behind.
                blob.delete();
                json.delete();
                throw error;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them, so callers' lambdas need not catch them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
