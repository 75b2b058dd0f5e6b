/*
 * Tests the recording lifecycle. It covers start, pause, resume, stop, list, discard and cancel,
 * checked through command answers, the recording's files in host.store, and whether
 * NativeRecordingService.instance is set. Audio bytes are written with host.writeAudio, and main
 * looper time is advanced to drive the service's 5 s checkpoint. Further tests cover a recording
 * left in "recording" state without a service, the notification's pause and stop actions, and
 * recorder errors. Reaching the maximum file size and losing the notification permission are
 * covered too, each of which ends the service.
 */
package ai.branefen.bellevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * JUnit builds a new instance for each test, so each test records under its own random id.
     */
    final String id = UUID.randomUUID().toString();

    JSONObject start(Host host) throws Exception {
        return host.send("startRecording", new JSONObject().put("recordingId", id)).json();
    }

    JSONObject stored(Host host) throws Exception {
        // Reads the recording's manifest JSON straight from the store.
        return NativeMediaFiles.readJson(NativeMediaFiles.recordingJsonFile(host.store, id));
    }

    boolean filesGone(Host host) {
        // True only when the blob, the JSON and the recording JSON for this id are all gone.
        return !NativeMediaFiles.blobFile(host.store, id).exists() && !NativeMediaFiles.jsonFile(host.store, id).exists()
                && !NativeMediaFiles.recordingJsonFile(host.store, id).exists();
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> list(Host host) {
        // listRecordings answers a list of maps rather than a JSON object.
        return (List<Map<String, Object>>) host.send("listRecordings", "{}").value;
    }

    @Test
    public void recordsPausesResumesStopsListsAndDiscards() throws Exception {
        Host host = new Host();
        assertEquals("recording", start(host).getString("status"));
        assertEquals(id, host.send("recordingStatus", "{}").json().getString("recordingId"));
        assertEquals("paused", host.send("pauseRecording", "{}").json().getString("status"));
        assertEquals("recording", host.send("resumeRecording", "{}").json().getString("status"));
        host.writeAudio(id, 4000);
        JSONObject stopped = host.send("stopRecording", "{}").json();
        assertEquals("completed", stopped.getString("status"));
        // stopRecording reports the 4000 bytes written to the audio before the stop.
        assertEquals(4000, stopped.getLong("byteLength"));
        // Stopping ends the service, which clears its static instance.
        assertNull(NativeRecordingService.instance);
        List<Map<String, Object>> listed = list(host);
        assertEquals(1, listed.size());
        assertEquals(id, listed.get(0).get("recordingId"));
        assertEquals("completed", listed.get(0).get("status"));
        // Only a completed recording can be discarded, and discarding removes all three of its
        // files.
        assertEquals(true, host.send("discardRecording", new JSONObject().put("recordingId", id)).json().getBoolean("discarded"));
        assertTrue(filesGone(host));
        assertTrue(list(host).isEmpty());
    }

    @Test
    public void refusesWithoutMicrophoneOrActiveRecording() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // A plain MAIN launch with no toggle; with RECORD_AUDIO in the host's list, starting fails
        // for the microphone.
        Host host = new Host(launch, List.of(Manifest.permission.RECORD_AUDIO));
        JSONObject args = new JSONObject().put("recordingId", id);
        // The failed start clears its pending flag, so a second try is refused for the same reason.
        for (int i = 0; i < 2; i++) {
            // startsWith is used because the error may carry more text after its code.
            assertTrue(host.send("startRecording", args).error.startsWith("microphone_permission_required"));
        }
        assertNull(NativeRecordingService.instance);
        // With no service running, stop and pause both report no_active_recording.
        assertEquals("no_active_recording", host.send("stopRecording", "{}").error);
        assertEquals("no_active_recording", host.send("pauseRecording", "{}").error);
    }

    @Test
    public void cancelsStoredDraftAndRunningRecording() throws Exception {
        Host host = new Host();
        start(host);
        host.writeAudio(id, 100);
        host.send("stopRecording", "{}").json();
        // Cancelling a stopped recording deletes its files, and the same id is then refused with
        // recording_cancelled.
        JSONObject cancelled = host.send("cancelRecording", new JSONObject().put("recordingId", id)).json();
        assertEquals("cancelled", cancelled.getString("status"));
        assertEquals(id, cancelled.getString("recordingId"));
        assertTrue(filesGone(host));
        assertTrue(list(host).isEmpty());
        assertEquals("recording_cancelled", host.send("startRecording", new JSONObject().put("recordingId", id)).error);
        // The running recording is cancelled through the service, which then stops.
        String running = UUID.randomUUID().toString();
        host.send("startRecording", new JSONObject().put("recordingId", running)).json();
        assertEquals("cancelled", host.send("cancelRecording", new JSONObject().put("recordingId", running)).json().getString("status"));
        assertNull(NativeRecordingService.instance);
        assertFalse(NativeMediaFiles.recordingJsonFile(host.store, running).exists());
    }

    @Test
    public void recoversRecordingLeftByDeadService() throws Exception {
        Host host = new Host();
        // A manifest still in "recording" state with no service running; checkpointAt is the last
        // time progress was saved.
        NativeMediaFiles.writeJsonAtomically(NativeMediaFiles.recordingJsonFile(host.store, id), new JSONObject()
                .put("recordingId", id).put("handle", id).put("name", "a.m4a").put("status", "recording")
                .put("startedAt", "2024-01-01T00:00:00.000Z").put("checkpointAt", "2024-01-01T00:01:00.000Z"));
        host.writeAudio(id, 300);
        // Listing repairs the recording: status becomes interrupted, byteLength is read from the
        // 300 bytes of audio, and endedAt comes from checkpointAt. The repaired manifest is also
        // written back to disk.
        Map<String, Object> recovered = list(host).get(0);
        assertEquals("interrupted", recovered.get("status"));
        assertEquals(300L, ((Number) recovered.get("byteLength")).longValue());
        assertEquals("2024-01-01T00:01:00.000Z", recovered.get("endedAt"));
        assertEquals("interrupted", stored(host).getString("status"));
        // An interrupted recording is kept for inspection, never discarded automatically.
        assertTrue(host.send("discardRecording", new JSONObject().put("recordingId", id)).error.startsWith("recording_not_completed"));
    }

    Notification notification(Host host) {
        // Reads the notification posted under id 4101 from the shadow NotificationManager.
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(4101);
    }

    void press(Host host, int action) throws Exception {
        // Fires the action's PendingIntent, then pumps the host so the service can handle it.
        notification(host).actions[action].actionIntent.send();
        host.pump(() -> true, 2000);
    }

    @Test
    public void notificationActionsAndCheckpointDriveTheService() throws Exception {
        Host host = new Host();
        start(host);
        host.writeAudio(id, 500);
        // Advancing the main looper by 5 s lets one checkpoint run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The 5 s checkpoint keeps the manifest's size and the timeline's duration on disk.
        assertEquals(500, stored(host).getLong("byteLength"));
        // The checkpointed duration equals the 5 s of looper time that passed while recording.
        assertEquals(5000, stored(host).getLong("durationMs"));
        assertEquals("暂停", notification(host).actions[0].title.toString());
        // Action 0 toggles pause, and its title changes once paused; action 1 stops the recording.
        press(host, 0);
        assertEquals("paused", NativeRecordingService.instance.getStatus().getString("status"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five more seconds while paused leave the duration at 5000, so paused time does not
        // count.
        assertEquals(5000, NativeRecordingService.instance.getStatus().getLong("durationMs"));
        assertEquals("继续", notification(host).actions[0].title.toString());
        press(host, 0);
        assertEquals("recording", NativeRecordingService.instance.getStatus().getString("status"));
        press(host, 1);
        assertNull(NativeRecordingService.instance);
        assertEquals("completed", stored(host).getString("status"));
    }

    MediaRecorder recorder() throws Exception {
        // The recorder is a private field, so reflection is used to reach it and its shadow's
        // listeners.
        java.lang.reflect.Field field = NativeRecordingService.class.getDeclaredField("recorder");
        field.setAccessible(true);
        return (MediaRecorder) field.get(NativeRecordingService.instance);
    }

    @Test
    public void recorderEventsAndLostNotificationsEndTheRecording() throws Exception {
        Host host = new Host();
        start(host);
        host.writeAudio(id, 10);
        MediaRecorder recorder = recorder();
        // A recorder error ends the service and marks the recording interrupted, with the error
        // text stored and the local file kept.
        shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        host.pump(() -> true, 2000);
        assertNull(NativeRecordingService.instance);
        assertEquals("interrupted", stored(host).getString("status"));
        assertEquals("录音设备出错；已保留本地文件", stored(host).getString("error"));

        String full = UUID.randomUUID().toString();
        host.send("startRecording", new JSONObject().put("recordingId", full)).json();
        host.writeAudio(full, 10);
        recorder = recorder();
        // Reaching the maximum file size also ends the service, but the recording is marked
        // completed, not interrupted.
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
        host.pump(() -> true, 2000);
        assertNull(NativeRecordingService.instance);
        assertEquals("completed", NativeMediaFiles.readJson(NativeMediaFiles.recordingJsonFile(host.store, full)).getString("status"));

        // Without the notification permission the user can't see the recording: it stops.
        String hidden = UUID.randomUUID().toString();
        host.send("startRecording", new JSONObject().put("recordingId", hidden)).json();
        shadowOf(host.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once notifications are denied, the next command answers interrupted instead of paused,
        // and the service then stops.
        assertEquals("interrupted", host.send("pauseRecording", "{}").json().getString("status"));
        host.pump(() -> true, 1000);
        assertNull(NativeRecordingService.instance);
    }
}
