/*
 * Exports a cached downloaded image into the shared Pictures collection in two steps. prepareImage
 * checks the stored JSON metadata against the blob on disk, identifies the format from the leading
 * bytes and derives a display file name, returning them as an Image. saveToGallery takes that
 * Image, inserts a pending MediaStore row, copies the blob while hashing it, reads the copy back
 * to compare length and SHA-256, and only then publishes the row, deleting it on any failure.
 */
package ai.branefen.bellevo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class NativeImageExporter {

    /**
     * Each failed check throws with a reason code; missing metadata keys surface as JSONException
     * from the getters, and a handle that is not a canonical UUID is refused while the file paths
     * are built.
     */
    public static Image prepareImage(
            final File imagesRoot,
            final String handle
    ) throws IOException, IllegalAccessException, InvocationTargetException, JSONException {
        final JSONObject metadata = NativeMediaFiles.readJson(NativeMediaFiles.jsonFile(imagesRoot, handle));
        // The stored handle must echo the requested one, and the entry must be an owned, complete
        // download cache item; an absent cachePurpose fails the comparison.
        if (!Intrinsics.areEqual(metadata.getString("handle"), handle)
                || !metadata.getBoolean("owned")
                || !metadata.getBoolean("complete")
                || !Intrinsics.areEqual(metadata.optString("cachePurpose"), "download")
        ) {
            throw new IllegalArgumentException("image_save_invalid_source");
        }
        final File blob = NativeMediaFiles.blobFile(imagesRoot, handle);
        // Sizes from 1 byte to 8 MiB (8,388,608 bytes) are accepted, and the file on disk must
        // have exactly the recorded length, so a truncated or still-growing blob is refused.
        final long byteLength = metadata.getLong("byteLength");
        if (
                byteLength < 1L
                        || byteLength > 8L * 1024L * 1024L
                        || !blob.isFile()
                        || blob.length() != byteLength
        ) {
            throw new IllegalArgumentException("image_save_invalid_size");
        }
        final byte[] header;
        try (final FileInputStream input = new FileInputStream(blob)) {
            // Twelve bytes are the most any signature test reads; read may return fewer than
            // asked, so the loop continues until the buffer is full or the stream ends.
            final byte[] buffer = new byte[12];
            int read = 0;
            while (read < buffer.length) {
                final int count = input.read(buffer, read, buffer.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
            // A blob shorter than 12 bytes yields a shorter header, and each test checks the
            // length it needs first; a 5-byte blob, for instance, can only pass the three-byte
            // JPEG test.
            header = Arrays.copyOf(buffer, read);
        }
        // Detect the actual format from the file's magic bytes.
        final Pair format;
        if (
                header.length >= 8
                        && Arrays.equals(
                        Arrays.copyOfRange(header, 0, 8),
                        new byte[]{
                                (byte) 0x89, 0x50, 0x4e, 0x47,
                                0x0d, 0x0a, 0x1a, 0x0a
                        }
                )
        ) {
            format = new Pair("image/png", "png");
        } else if (
                header.length >= 3
                        && header[0] == (byte) 0xff
                        && header[1] == (byte) 0xd8
                        && header[2] == (byte) 0xff
        ) {
            format = new Pair("image/jpeg", "jpg");
        } else if (
                header.length >= 6
                        && CollectionsKt.listOf(new String[]{"GIF87a", "GIF89a"})
                        .contains(new String(Arrays.copyOfRange(header, 0, 6), Charsets.US_ASCII))
        ) {
            format = new Pair("image/gif", "gif");
        } else if (
                header.length >= 12
                        && new String(Arrays.copyOfRange(header, 0, 4), Charsets.US_ASCII).equals("RIFF")
                        && new String(Arrays.copyOfRange(header, 8, 12), Charsets.US_ASCII).equals("WEBP")
        ) {
            // For WebP only bytes 0 to 3 and 8 to 11 are compared; bytes 4 to 7 are not inspected.
            format = new Pair("image/webp", "webp");
        } else {
            throw new IllegalStateException("image_save_invalid_format");
        }
        // The recorded mime must equal the detected one, so a blob labelled image/jpeg whose bytes
        // are PNG is rejected even though both formats are supported.
        if (!Intrinsics.areEqual(metadata.getString("mime"), format.getFirst())) {
            throw new IllegalArgumentException("image_save_invalid_format");
        }
        final String sourceName = NativeSourceMetadata.sanitizeName(metadata.getString("name"));
        // Drop characters that are not allowed in file names.
        final StringBuilder filtered = new StringBuilder();
        for (int index = 0; index < sourceName.length(); index++) {
            final char character = sourceName.charAt(index);
            if (!StringsKt.contains("<>:\"|?*", character, false)) {
                filtered.append(character);
            }
        }
        final String trimmed = StringsKt.trim((CharSequence) filtered.toString()).toString();
        // Strip leading and trailing dots and spaces.
        int start = 0;
        int end = trimmed.length() - 1;
        boolean startFound = false;
        while (start <= end) {
            final char character = trimmed.charAt(startFound ? end : start);
            final boolean strip = character == '.' || character == ' ';
            if (!startFound) {
                if (!strip) {
                    startFound = true;
                } else {
                    start++;
                }
            } else {
                if (!strip) {
                    break;
                }
                end--;
            }
        }
        String stem = trimmed.subSequence(start, end + 1).toString();
        // Only the last extension is removed: photo.png becomes photo and a.b.c becomes a.b; a
        // stem without a dot is unchanged.
        final int cut = stem.lastIndexOf('.');
        if (cut != -1) {
            stem = stem.substring(0, cut);
        }
        // Caps the stem at 160 characters and trims again, because cutting or dropping an
        // extension can expose trailing dots or spaces; photo..png arrives here as photo. and
        // leaves as photo.
        final String shortened = StringsKt.trimEnd(StringsKt.trim((CharSequence) StringsKt.take(stem, 160)).toString(), '.', ' ');
        final String baseName = StringsKt.isBlank(shortened) ? "轻舟图片" : shortened;
        // The extension comes from the detected format, not the source name, so holiday.jpeg
        // holding JPEG bytes is saved as holiday.jpg.
        return new Image(
                blob,
                baseName + "." + (String) format.getSecond(),
                (String) format.getFirst(),
                byteLength
        );
    }

    /**
     * The row stays pending while bytes are written and checked; once it exists, any failure
     * deletes it and rethrows the original exception.
     */
    public static void saveToGallery(
            final ContentResolver resolver,
            final Image image
    ) throws IOException, IllegalAccessException, InvocationTargetException, NoSuchAlgorithmException {
        final Uri destination;
        // RELATIVE_PATH and IS_PENDING, used below, exist only from Android 10 (API 29), so older
        // releases are refused before any row is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw new IllegalStateException("image_save_unsupported");
        }
        try {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, image.name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, image.mime);
            values.put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/轻舟"
            );
            // IS_PENDING = 1 keeps the new entry hidden from other apps until publication at the
            // end.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            destination = resolver.insert(
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                    values
            );
            // A null Uri means no row was created, so this failure happens before the deleting
            // catch below and leaves nothing to remove.
            if (destination == null) {
                throw new IllegalStateException("image_save_destination_unavailable");
            }
        } catch (final Exception error) {
            throw error;
        }

        try {
            // Hashing the chunks as they are written yields a digest of exactly the bytes sent to
            // the destination, compared with the read-back copy later.
            final MessageDigest sourceDigest = MessageDigest.getInstance("SHA-256");
            try (
                    final ParcelFileDescriptor descriptor = resolver.openFileDescriptor(destination, "w")
            ) {
                if (descriptor == null) {
                    throw new IllegalStateException("image_save_destination_unavailable");
                }
                try (
                        final FileOutputStream output = new FileOutputStream(descriptor.getFileDescriptor());
                        final FileInputStream input = new FileInputStream(image.file)
                ) {
                    final byte[] buffer = new byte[128 * 1024];
                    long total = 0L;
                    int read;
                    while ((read = input.read(buffer)) >= 0) {
                        total += read;
                        // The running total is checked before each chunk is hashed or written, so
                        // a source that grew past the prepared length stops without writing the
                        // excess; the check after the loop catches a source that shrank.
                        if (total > image.length) {
                            throw new IllegalArgumentException("image_save_invalid_size");
                        }
                        sourceDigest.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                    }
                    if (total != image.length) {
                        throw new IllegalArgumentException("image_save_invalid_size");
                    }
                    output.flush();
                    output.getFD().sync();
                }
            }
            // Read the written copy back and compare it with the source.
            final MessageDigest destinationDigest = MessageDigest.getInstance("SHA-256");
            final long verifiedLength;
            try (final InputStream input = resolver.openInputStream(destination)) {
                if (input == null) {
                    throw new IllegalStateException("image_save_verification_failed");
                }
                final byte[] buffer = new byte[128 * 1024];
                long total = 0L;
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    total += read;
                    if (total > image.length) {
                        throw new IllegalArgumentException("image_save_verification_failed");
                    }
                    destinationDigest.update(buffer, 0, read);
                }
                verifiedLength = total;
            }
            if (
                    verifiedLength != image.length
                            || !Arrays.equals(sourceDigest.digest(), destinationDigest.digest())
            ) {
                throw new IllegalArgumentException("image_save_verification_failed");
            }
            final ContentValues publication = new ContentValues();
            publication.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Clearing IS_PENDING publishes the image; anything other than exactly one updated row
            // counts as failure.
            if (resolver.update(destination, publication, null, null) != 1) {
                throw new IllegalArgumentException("image_save_publish_failed");
            }
        } catch (final Exception error) {
            // Removes the pending row so a failed save leaves no partial entry; errors from the
            // delete are swallowed so the caller receives the exception that caused the failure.
            try {
                resolver.delete(destination, null, null);
            } catch (final Exception ignored) {
            }
            throw error;
        }
    }

    /**
     * Carries what prepareImage validated: the private blob, the display name with extension, the
     * detected mime and the exact byte length saveToGallery must copy.
     */
    public static final class Image {
        public final File file;
        public final String name;
        public final String mime;
        public final long length;

        public Image(final File file, final String name, final String mime, final long length) {
            this.file = file;
            this.name = name;
            this.mime = mime;
            this.length = length;
        }

        @Override
        public final boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Image)) {
                return false;
            }
            final Image image = (Image) other;
            if (!Intrinsics.areEqual(file, image.file)) {
                return false;
            }
            if (!Intrinsics.areEqual(name, image.name)) {
                return false;
            }
            if (!Intrinsics.areEqual(mime, image.mime)) {
                return false;
            }
            return length == image.length;
        }

        @Override
        public final int hashCode() {
            // Combines the fields in declaration order with multiplier 31; it dereferences file,
            // name and mime, which prepareImage always sets non-null.
            int result = file.hashCode() * 31;
            result = (name.hashCode() + result) * 31;
            result = (mime.hashCode() + result) * 31;
            return Long.hashCode(length) + result;
        }

        @Override
        public final String toString() {
            return "Image(file=" + file + ", name=" + name + ", mime=" + mime + ", length=" + length + ")";
        }
    }

}
