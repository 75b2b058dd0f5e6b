/*
 * Runs the album branch of a photo capture. The capture record for the handle must belong to this
 * recording and come from the album, and the picked URI must be a content image. Its bytes are
 * then streamed into the cache file, checking for cancellation and a 25165824-byte cap (24 MiB) as
 * they go. When the provider reports a size, it must match the number of bytes actually read.
 */
package ai.branefen.bellevo;

import android.content.Context;

import kotlin.io.CloseableKt;

/**
 * Copies a picked album photo into the capture handle's camera cache file, which processing then
 * reads. Each check throws an exception whose message is the error code.
 */
final class PickedPhotoCopy extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final NativeMediaPlugin plugin;
    public final java.io.File file;
    public final String recordingId;
    public final String handle;
    public final android.net.Uri uri;

    public PickedPhotoCopy(NativeMediaPlugin nativeMediaPlugin, java.io.File file, String str, String str2, android.net.Uri uri) {
        super(0);
        this.plugin = nativeMediaPlugin;
        this.file = file;
        this.recordingId = str;
        this.handle = str2;
        this.uri = uri;
    }

    @Override // kotlin.jvm.functions.Function0
    public final kotlin.Unit invoke() {
        try {
            Context context = this.plugin.activity;
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
            java.io.File file = this.file;
            String str = this.handle;
            // The capture record stored for this handle names the recording and source the capture
            // began with; getString throws if recordingId is missing.
            org.json.JSONObject readJson = NativeMediaFiles.readJson(NativeRecordingDrafts.captureFile(file, str));
            String string = readJson.getString("recordingId");
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            String str2 = this.recordingId;
            // isSameDraft is given both ids and the current cancelled state; when it says no, the
            // copy ends with recording_cancelled before the URI is touched.
            if (!RecordingDraftPolicy.isSameDraft(str2, string, NativeRecordingDrafts.isCancelled(file, str2))) {
                throw new IllegalArgumentException("recording_cancelled");
            }
            // Only captures begun from the album may be filled from a picked URI; a missing source
            // also fails this check.
            if (!kotlin.jvm.internal.Intrinsics.areEqual(readJson.optString("source"), "album")) {
                throw new IllegalArgumentException("invalid_recording_photo_source");
            }
            android.net.Uri uri = this.uri;
            // Only content URIs served by a provider are read; file and other schemes are refused.
            if (!kotlin.jvm.internal.Intrinsics.areEqual(uri.getScheme(), "content")) {
                throw new IllegalArgumentException("invalid_recording_photo_source");
            }
            String type = context.getContentResolver().getType(uri);
            // The type comes from the provider; a null type, or a non-image type such as
            // video/mp4, is rejected.
            if (type == null || !type.startsWith("image/")) {
                throw new IllegalArgumentException("invalid_recording_photo");
            }
            // The reported size stays -1 when the provider does not know it.
            android.database.Cursor query = context.getContentResolver().query(uri, new String[]{"_size"}, null, null, null);
            // -1 marks an unknown size; it stays -1 when the cursor has no row or a null value,
            // and the later size-match check is then skipped.
            long j5 = -1;
            if (query != null) {
                try {
                    if (query.moveToFirst() && !query.isNull(0)) {
                        j5 = query.getLong(0);
                    }
                } catch (Throwable th2) {
                    // closeFinally closes the cursor while keeping the original error primary; on
                    // success the cursor is closed right after this block.
                    CloseableKt.closeFinally(query, th2);
                    throw th2;
                }
                query.close();
            }
            // A known size over 25165824 bytes fails before any file is opened or any byte copied;
            // for example, 30000000 is refused here.
            if (j5 > 25165824) {
                throw new IllegalArgumentException("recording_photo_too_large");
            }
            // Opened before the source, so the cache file exists even when the source then fails
            // to open.
            java.io.FileOutputStream fileOutputStream = new java.io.FileOutputStream(NativeRecordingPhotos.cameraCacheFile(context, str));
            try {
                java.io.InputStream openInputStream = context.getContentResolver().openInputStream(uri);
                if (openInputStream == null) {
                    throw new IllegalStateException("recording_photo_unavailable");
                }
                try {
                    byte[] bArr = new byte[131072];
                    long j6 = 0;
                    while (true) {
                        // Checked before every read, so a cancel during a long copy takes effect
                        // within one 131072-byte buffer.
                        if (NativeRecordingDrafts.isCancelled(file, str2)) {
                            throw new IllegalArgumentException("recording_cancelled");
                        }
                        int read = openInputStream.read(bArr);
                        if (read < 0) {
                            break;
                        }
                        j6 += read;
                        // The running total is also checked, because the reported size may be
                        // absent or wrong; with an unknown size, a stream of 25165825 bytes fails
                        // on the chunk that crosses the cap, after the earlier chunks are written.
                        if (j6 > 25165824) {
                            throw new IllegalArgumentException("recording_photo_too_large");
                        }
                        fileOutputStream.write(bArr, 0, read);
                    }
                    // An empty stream yields no photo and is rejected.
                    if (j6 <= 0) {
                        throw new IllegalArgumentException("invalid_recording_photo");
                    }
                    // With a known size, a mismatch such as 1000 reported but 900 read is reported
                    // as recording_photo_source_changed.
                    if (j5 >= 0 && j5 != j6) {
                        throw new IllegalArgumentException("recording_photo_source_changed");
                    }
                    // Synced only after every check passes, so the bytes reach the disk before the
                    // step returns normally.
                    fileOutputStream.getFD().sync();
                } catch (Throwable th5) {
                    try {
                        throw th5;
                    } catch (Throwable th6) {
                        // The input stream is closed with the failure kept as primary, then the
                        // same error goes on to the outer handler.
                        CloseableKt.closeFinally(openInputStream, th5);
                        throw th6;
                    }
                }
                openInputStream.close();
            } catch (Throwable th7) {
                try {
                    throw th7;
                } finally {
                    // The cache file stream is closed on every failure, keeping the first error;
                    // on success it is closed after the block.
                    CloseableKt.closeFinally(fileOutputStream, th7);
                }
            }
            fileOutputStream.close();
            return kotlin.Unit.INSTANCE;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
