package ai.branefen.bellevo;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.PluginManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Photos of a recording, picked from the album or taken with the camera, listed and discarded. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    static final String REC = "11111111-1111-4111-8111-111111111111";
    static final String P1 = "22222222-2222-4222-8222-222222222222";
    static final String P2 = "33333333-3333-4333-8333-333333333333";
    Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
        assertEquals("recording", host.send("startRecording", ids(null)).json().getString("status"));
    }

    JSONObject ids(String photoId) throws Exception {
        JSONObject args = new JSONObject().put("recordingId", REC);
        return photoId == null ? args : args.put("photoId", photoId);
    }

    /** An image file made for the run (PNG, width × height). */
    File image(int width, int height) throws Exception {
        File file = new File(host.app.getFilesDir(), "photo-" + width + "x" + height + ".png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        return file;
    }

    List<?> photos() {
        return (List<?>) host.send("recordingPhotos", "{\"recordingId\":\"" + REC + "\"}").value;
    }

    /** No slot of that photo is left: no capture record, camera file or staging file. */
    void assertNoSlot(String photoId) {
        assertFalse(NativeRecordingDrafts.captureFile(host.store, photoId).exists());
        assertFalse(NativeRecordingPhotos.cameraCacheFile(host.app, photoId).exists());
        assertFalse(NativeRecordingPhotos.stagingPhotoFile(host.store, photoId).exists());
    }

    JSONObject commit(String command, String photoId, File picked) throws Exception {
        host.pick = picked;
        JSONObject photo = host.send(command, ids(photoId)).json();
        assertEquals(photoId, photo.getString("photoId"));
        assertEquals(REC, photo.getString("recordingId"));
        assertEquals("image/jpeg", photo.getString("mime"));
        assertEquals(NativeMediaFiles.blobFile(host.store, photoId).length(), photo.getLong("byteLength"));
        assertNoSlot(photoId);
        return photo;
    }

    @Test
    public void picksAlbumPhoto() throws Exception {
        assertEquals("album", commit("pickRecordingPhoto", P1, image(64, 48)).getString("source"));
        List<?> listed = photos();
        assertEquals(1, listed.size());
        assertEquals(P1, ((java.util.Map<?, ?>) listed.get(0)).get("photoId"));
    }

    @Test
    public void capturesCameraPhoto() throws Exception {
        commit("pickRecordingPhoto", P1, image(64, 48));
        assertEquals("camera", commit("captureRecordingPhoto", P2, image(48, 64)).getString("source"));
        assertEquals(2, photos().size());
    }

    @Test
    public void discardsPhoto() throws Exception {
        commit("pickRecordingPhoto", P1, image(64, 48));
        assertTrue(host.send("discardRecordingPhoto", ids(P1)).json().getBoolean("discarded"));
        assertEquals(0, photos().size());
        assertFalse(NativeMediaFiles.blobFile(host.store, P1).exists());
    }

    @Test
    public void cancelledPickLeavesNoSlot() throws Exception {
        host.pick = null;
        assertEquals(0, host.send("pickRecordingPhoto", ids(P1)).json().length());
        assertEquals(0, host.send("captureRecordingPhoto", ids(P2)).json().length());
        assertNoSlot(P1);
        assertNoSlot(P2);
        assertEquals(0, photos().size());
    }

    @Test
    public void rejectsNonImage() throws Exception {
        File text = new File(host.app.getFilesDir(), "notes.txt");
        Files.write(text.toPath(), "not an image".getBytes());
        host.pick = text;
        assertEquals("invalid_recording_photo", host.send("pickRecordingPhoto", ids(P1)).error);
        assertNoSlot(P1);
        assertEquals(0, photos().size());
    }

    /** Runs a command without answering its picker (it stays open). */
    Host.Answer open(String command, String photoId) throws Exception {
        Host.Answer answer = new Host.Answer();
        JSObject args = new JSObject(ids(photoId).put("storePath", host.store.getPath()).toString());
        PluginManager.instance.runCommand(Host.PLUGIN, new Invoke(command, args, (value, error) -> {
            answer.value = value;
            answer.error = error;
            answer.done = true;
        }));
        return answer;
    }

    @Test
    public void busyPickerAndCancelledRecording() throws Exception {
        // A first picker left open: a second one is refused; then the recording is cancelled
        // before the picker answers, so the picked photo is dropped with its slot.
        Host.Answer first = open("pickRecordingPhoto", P1);
        assertTrue(NativeRecordingDrafts.captureFile(host.store, P1).exists());
        assertEquals("file_picker_busy", open("captureRecordingPhoto", P2).error);
        host.pick = image(64, 48);
        assertNull(host.send("cancelRecording", ids(null)).error);
        assertTrue(host.pump(() -> first.done, 10000));
        assertEquals(0, first.json().length());
        assertNoSlot(P1);
        assertFalse(NativeMediaFiles.blobFile(host.store, P1).exists());
    }

    @Test
    public void photoRules() throws Exception {
        // A large image is decoded at half size until its longer edge is at most 2400 pixels.
        commit("pickRecordingPhoto", P1, image(3000, 1000));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(NativeMediaFiles.blobFile(host.store, P1).getPath(), bounds);
        assertEquals("1500x500", bounds.outWidth + "x" + bounds.outHeight);
        // A photo is discarded only through its own recording.
        assertEquals("invalid_recording_photo", host.send("discardRecordingPhoto",
                new JSONObject().put("recordingId", "44444444-4444-4444-8444-444444444444").put("photoId", P1)).error);
        // The camera needs a running recording; the album also takes a completed one.
        host.writeAudio(REC, 1000);
        assertEquals("completed", host.send("stopRecording", "{}").json().getString("status"));
        host.pick = image(64, 48);
        assertEquals("recording_photo_requires_active_recording", host.send("captureRecordingPhoto", ids(P2)).error);
        assertNoSlot(P2);
        assertEquals("album", commit("pickRecordingPhoto", P2, host.pick).getString("source"));
        assertEquals(2, photos().size());
    }
}
