/*
 * Handles photos attached to a recording draft in three steps. createPhotoDraft checks the
 * recording and reserves an empty camera cache file and a capture record. compressRecordingPhoto
 * decodes that cache file, applies its orientation, shrinks it, re-encodes it as a staging JPEG
 * and returns the photo metadata. commitPhotoDraft then renames the staging file to the blob and
 * writes the metadata twice. The capture record carries the recording id, offset, paused flag,
 * capture time, source and creating process between the steps; deletePhotoFiles and
 * cleanupOrphanedPhotos remove these per-photo intermediates.
 */
package ai.branefen.bellevo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class NativeRecordingPhotos {
    // Identifies this process, so captures left behind by an earlier process can be told apart.
    public static final String processId;

    static {
        // A fresh random UUID each time the class is loaded, stamped into every capture record as
        // "process".
        processId = UUID.randomUUID().toString();
    }

    /**
     * Checks run in a fixed order, so the first failing rule names the error: cancelled, not a
     * draft, bad source, camera on a completed recording, a pending capture, then the photo limit.
     * Returns the capture record it also writes to disk.
     */
    public static JSONObject createPhotoDraft(Context context, File root, String recordingId, String photoId, String source) {
        try {
            if (NativeRecordingDrafts.isCancelled(root, recordingId)) {
                throw new IllegalArgumentException("recording_cancelled");
            }
            JSONObject recording = null;
            // The running service's live status is used only when it holds this same recording;
            // otherwise the saved recording JSON is read instead.
            NativeRecordingService activeService = NativeRecordingService.instance;
            if (activeService != null) {
                if (!Objects.equals(activeService.getRecordingId(), recordingId)) {
                    activeService = null;
                }
                if (activeService != null) {
                    recording = activeService.getStatus();
                }
            }
            if (recording == null) {
                recording = NativeMediaFiles.readJson(NativeMediaFiles.recordingJsonFile(root, recordingId));
            }
            String status = recording.getString("status");
            if (!Arrays.asList("recording", "paused", "completed").contains(status)) {
                throw new IllegalArgumentException("recording_not_a_draft");
            }
            if (!Arrays.asList("camera", "album").contains(source)) {
                throw new IllegalArgumentException("invalid_recording_photo_source");
            }
            // Album photos may be added to a completed recording, but camera photos need the
            // status to be "recording" or "paused".
            if (source.equals("camera")
                    && !Arrays.asList("recording", "paused").contains(recording.getString("status"))) {
                throw new IllegalArgumentException("recording_photo_requires_active_recording");
            }
            // Only one capture may be in flight per recording; any existing capture record blocks
            // a new one.
            if (NativeRecordingDrafts.countCaptures(root, recordingId) != 0) {
                throw new IllegalArgumentException("recording_capture_pending");
            }
            // The limit is 20: with 19 photos a new one passes, with 20 it is rejected.
            if (NativeRecordingDrafts.photos(root, recordingId).size() >= 20) {
                throw new IllegalArgumentException("recording_photo_limit");
            }
            NativeMediaFiles.requireUuid(photoId);
            File output = cameraCacheFile(context, photoId);
            // createNewFile fails if the file already exists, so a reused photoId stops here
            // instead of overwriting a cache file.
            if (!output.createNewFile()) {
                throw new IllegalStateException("camera_output_exists");
            }
            // offsetMs is the recording's durationMs at this moment, or 0 when missing; paused is
            // true only for the "paused" status.
            JSONObject put = new JSONObject().put("photoId", photoId).put("recordingId", recordingId).put("process", processId).put("offsetMs", recording.optLong("durationMs")).put("paused", Objects.equals(recording.optString("status"), "paused")).put("capturedAt", NativeMediaFiles.currentTimestamp()).put("source", source);
            try {
                NativeMediaFiles.writeJsonAtomically(NativeRecordingDrafts.captureFile(root, photoId), put);
                return put;
            } catch (Exception e) {
                // Removing the reserved cache file lets the same photoId be tried again after a
                // failed record write.
                output.delete();
                throw e;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static JSONObject compressRecordingPhoto(Context context, File root, String recordingId, String photoId)
            throws IOException, IllegalAccessException, InvocationTargetException, JSONException {
        // The capture record written by createPhotoDraft must exist and belong to this recording,
        // which must not be cancelled.
        JSONObject capture = NativeMediaFiles.readJson(NativeRecordingDrafts.captureFile(root, photoId));
        if (!RecordingDraftPolicy.isSameDraft(recordingId, capture.getString("recordingId"), NativeRecordingDrafts.isCancelled(root, recordingId))) {
            throw new IllegalArgumentException("recording_cancelled");
        }
        File source = cameraCacheFile(context, photoId);
        long length = source.length();
        // Accepts 1 to 25165824 bytes (24 MiB); an empty cache file is rejected.
        if (1 > length || length >= 25165825L) {
            throw new IllegalArgumentException("recording_photo_too_large");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), bounds);
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        // The pixel count is computed as long so large sizes cannot overflow int; 60000×60000 is
        // 3.6e9, above both the int range and the 1e8 cap.
        if (width <= 0 || height <= 0 || (long) width * height > 100000000L) {
            throw new IllegalArgumentException("invalid_recording_photo");
        }
        // Halve the decoded size until the longer edge is at most 2400 pixels.
        int sampleSize = 1;
        // Integer division; 6000×4000 gives 6000, then 3000, then 1500, so sampleSize ends at 4
        // and decodes about 1500×1000.
        while (Math.max(width, height) / sampleSize > 2400) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), options);
        if (bitmap == null) {
            throw new IllegalStateException("invalid_recording_photo");
        }
        Bitmap scaled = bitmap;
        JSONObject put;
        try {
            int orientation;
            try {
                // Orientation comes from the original file's EXIF data and falls back to 1 (no
                // change) when the tag is missing or the file can't be read.
                orientation = new ExifInterface(source.getPath()).getAttributeInt("Orientation", 1);
            } catch (IOException e) {
                orientation = 1;
            }
            Matrix matrix = new Matrix();
            // EXIF values 2 to 8 map to a mirror, a rotation, or a rotation followed by a mirror;
            // 1 and unknown values keep the identity matrix.
            switch (orientation) {
                case 2:
                    matrix.setScale(-1.0f, 1.0f);
                    break;
                case 3:
                    matrix.setRotate(180.0f);
                    break;
                case 4:
                    matrix.setScale(1.0f, -1.0f);
                    break;
                case 5:
                    matrix.setRotate(90.0f);
                    matrix.postScale(-1.0f, 1.0f);
                    break;
                case 6:
                    matrix.setRotate(90.0f);
                    break;
                case 7:
                    matrix.setRotate(270.0f);
                    matrix.postScale(-1.0f, 1.0f);
                    break;
                case 8:
                    matrix.setRotate(270.0f);
                    break;
                default:
                    break;
            }
            // Shrink so the longer edge is at most 2000 pixels.
            float scale = Math.min(1.0f, 2000.0f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            // postScale applies the shrink after the orientation already in the matrix.
            matrix.postScale(scale, scale);
            // With an identity matrix createBitmap can return the source bitmap itself, which is
            // why every cleanup path compares scaled with bitmap before recycling.
            scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            File compressed = stagingPhotoFile(root, photoId);
            // Lower the JPEG quality step by step until the file fits in 2 MiB.
            for (int quality : new int[]{88, 78, 65, 50}) {
                // Each attempt overwrites the same staging file, and sync flushes it before its
                // length is checked.
                try (FileOutputStream stream = new FileOutputStream(compressed)) {
                    if (!scaled.compress(Bitmap.CompressFormat.JPEG, quality, stream)) {
                        throw new IllegalStateException("photo_compression_failed");
                    }
                    stream.getFD().sync();
                }
                if (compressed.length() <= 2097152L) {
                    break;
                }
            }
            long length2 = compressed.length();
            // If even quality 50 stays above 2 MiB the loop ends without break and this check
            // rejects the photo.
            if (1 > length2 || length2 >= 2097153L) {
                throw new IllegalArgumentException("recording_photo_too_large");
            }
            // Cancellation is checked again because the recording may have been cancelled during
            // the slow decode and encode.
            if (NativeRecordingDrafts.isCancelled(root, recordingId)) {
                throw new IllegalArgumentException("recording_cancelled");
            }
            String optString = capture.optString("source", "camera");
            // The file name is one of two fixed labels chosen by source, then capturedAt with
            // colons turned into hyphens, then ".jpg".
            String fileName = (Objects.equals(optString, "album") ? "会议材料" : "现场照片") + ' ' + capture.getString("capturedAt").replace(':', '-') + ".jpg";
            put = new JSONObject(NativeSourceMetadata.buildFileMetadata(photoId, fileName, "image/jpeg", compressed.length(), true)).put("photoId", photoId).put("recordingId", recordingId).put("offsetMs", capture.getLong("offsetMs")).put("paused", capture.getBoolean("paused")).put("capturedAt", capture.getString("capturedAt")).put("source", optString);
        } catch (Exception e) {
            try {
                stagingPhotoFile(root, photoId).delete();
            } finally {
                if (scaled != bitmap) {
                    scaled.recycle();
                }
                bitmap.recycle();
            }
            throw e;
        } catch (Throwable th) {
            if (scaled != bitmap) {
                scaled.recycle();
            }
            bitmap.recycle();
            throw th;
        }
        if (scaled != bitmap) {
            scaled.recycle();
        }
        bitmap.recycle();
        return put;
    }

    /**
     * Moves a compressed photo from staging to the blob store. The recording JSON and capture
     * record must both exist, the blob must not, and the staging file's length must equal the
     * photo's byteLength, so metadata and bytes match.
     */
    public static void commitPhotoDraft(File root, String recordingId, JSONObject photo) {
        try {
            String photoId = photo.getString("photoId");
            NativeMediaFiles.requireUuid(photoId);
            String draftId = photo.getString("recordingId");
            if (!RecordingDraftPolicy.isSameDraft(recordingId, draftId, NativeRecordingDrafts.isCancelled(root, recordingId))) {
                throw new IllegalArgumentException("recording_cancelled");
            }
            if (NativeMediaFiles.recordingJsonFile(root, recordingId).exists()) {
                if (NativeRecordingDrafts.captureFile(root, photoId).exists()) {
                    File committed = NativeMediaFiles.blobFile(root, photoId);
                    if (committed.exists() || stagingPhotoFile(root, photoId).length() != photo.getLong("byteLength")) {
                        throw new IllegalArgumentException("invalid_recording_photo");
                    }
                    if (!stagingPhotoFile(root, photoId).renameTo(committed)) {
                        throw new IllegalStateException("recording_photo_commit_failed");
                    }
                    try {
                        JSONObject payload = photo;
                        // Metadata goes to the photo's JSON file first and to the photo list last;
                        // cleanupOrphanedPhotos treats a photo list entry as the sign of a
                        // finished commit.
                        NativeMediaFiles.writeJsonAtomically(NativeMediaFiles.jsonFile(root, photoId), payload);
                        NativeMediaFiles.writeJsonAtomically(NativeRecordingDrafts.photoListFile(root, photoId), payload);
                        return;
                    } catch (Exception e) {
                        // If either write fails, the blob and the first JSON file are removed so
                        // the photo is not left half committed.
                        committed.delete();
                        NativeMediaFiles.jsonFile(root, photoId).delete();
                        throw e;
                    }
                }
            }
            // Reached when the recording JSON or the capture record is missing.
            throw new IllegalArgumentException("recording_not_a_draft");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Removes only intermediates: the camera cache file, the staging file and the capture record,
     * not the committed blob or its metadata.
     */
    public static void deletePhotoFiles(Context context, File root, String photoId) {
        NativeRecordingDrafts.deleteFile(cameraCacheFile(context, photoId));
        NativeRecordingDrafts.deleteFile(stagingPhotoFile(root, photoId));
        NativeRecordingDrafts.deleteFile(NativeRecordingDrafts.captureFile(root, photoId));
    }

    public static void cleanupOrphanedPhotos(Context context, File root) {
        File[] listFiles = root.listFiles(new SuffixFileFilter(2));
        if (listFiles == null) {
            listFiles = new File[0];
        }
        int length = listFiles.length;
        for (int i = 0; i < length; i++) {
            File file = listFiles[i];
            try {
                JSONObject draft = NativeMediaFiles.readJson(file);
                // Only captures started by an earlier process are cleaned up.
                if (!Objects.equals(draft.optString("process"), processId)) {
                    String photoId = draft.getString("photoId");
                    NativeMediaFiles.requireUuid(photoId);
                    // Without a photo list entry the commit never finished, so any blob and JSON
                    // left by it are removed too; committed photos keep theirs.
                    if (!NativeRecordingDrafts.photoListFile(root, photoId).exists()) {
                        NativeRecordingDrafts.deleteFile(NativeMediaFiles.blobFile(root, photoId));
                        NativeRecordingDrafts.deleteFile(NativeMediaFiles.jsonFile(root, photoId));
                    }
                    deletePhotoFiles(context, root, photoId);
                }
            } catch (Exception e) {
                // Unreadable captures are skipped.
            }
        }
    }

    public static File cameraCacheFile(Context context, String photoId) {
        try {
            // The cache directory must not resolve elsewhere, such as through a symbolic link, or
            // it is rejected.
            File output = new File(context.getCacheDir().getCanonicalFile(), "native-recording-camera");
            if (output.exists() || output.mkdir()) {
                if (!Objects.equals(output.getCanonicalFile(), output.getAbsoluteFile())) {
                    throw new IllegalArgumentException("invalid_camera_cache");
                }
                NativeMediaFiles.requireUuid(photoId);
                // requireUuid limits the name to a UUID, and resolveInside builds the path within
                // the cache directory.
                return NativeMediaFiles.resolveInside(output, photoId.concat(".jpg"));
            }
            throw new IllegalStateException("camera_cache_unavailable");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static File stagingPhotoFile(File root, String photoId) {
        NativeMediaFiles.requireUuid(photoId);
        // Staging files sit under root and are named from a UUID photoId, like the blob they are
        // renamed into.
        return NativeMediaFiles.resolveInside(root, photoId.concat(".photo-staging.bin"));
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no check happens; the RuntimeException return type only lets
        // callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
