/*
 * Drives the plugin's download commands through a Host under Robolectric, against a TransferServer
 * that is started on a free port before each test and stopped after it. Each test builds its own
 * Host, sets the download scope to this server and a vault, and enqueues a one-chunk descriptor.
 * It then steers the task with the control commands and reads it back through listDownloads or the
 * stored task file. The send helper settles the host after every command, so each assertion sees
 * the state after the queued background steps, services and jobs have run.
 */
package ai.branefen.bellevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * VAULT is passed as the scope's vaultId and ID as the task and descriptor id that most tests
     * share; both are used as given.
     */
    static final String VAULT = "lbv1.AAAAAAAAAAAAAAAAAAAAAAAA", ID = "11111111-2222-4333-8444-555555555555";
    /**
     * start(0) gives each test a fresh server. The host is built inside each test because some
     * tests need their own launch intent or denied permissions.
     */
    TransferServer server;
    Host host;

    @Before
    public void start() throws Exception {
        server = TransferServer.start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    JSONObject scope() throws Exception {
        // Every command carries this scope. Controls sent with another scope are refused with
        // transfer_scope_changed, as the scope test shows.
        return new JSONObject().put("destination", server.destination()).put("vaultId", VAULT);
    }

    static JSONObject descriptor(String id, long bytes) throws Exception {
        // chunkCount is fixed at 1, which fits the 1000 and 2000 byteLengths used here, since both
        // are under the 8388608-byte chunkSize.
        return new JSONObject().put("id", id).put("kind", "transfer").put("byteLength", bytes).put("chunkSize", 8388608)
                .put("chunkCount", 1).put("encryptedMetadata", "lbtm1.AAAAAAAAAAAAAAAA.abc");
    }

    /** Sends a command, lets the background step it queued finish, and waits for services and jobs. */
    Host.Answer send(String command, JSONObject args) throws Exception {
        Host.Answer answer = host.send(command, args);
        assertTrue(host.settle(30000)); // settle first waits for the schedulers' background steps
        return answer;
    }

    JSONObject enqueue(String id, long bytes) throws Exception {
        // requested true is needed here; without it enqueueDownload answers
        // transfer_download_confirmation_required. The answer's JSON is the task record, which
        // tests read for state, pauseReason and lastError.
        return send("enqueueDownload", scope().put("serverToken", "tok").put("requested", true)
                .put("descriptor", descriptor(id, bytes))).json();
    }

    JSONObject control(String command, String id) throws Exception {
        // Controls send a serverToken other than the one given at enqueue.
        return send(command, scope().put("id", id).put("serverToken", "tok2")).json();
    }

    List<?> list() throws Exception {
        // The answer value is a List whose items the tests read as Maps with state and pauseReason
        // keys.
        return (List<?>) send("listDownloads", new JSONObject()).value;
    }

    @Test
    public void queueCommandsEnqueueListAndControlATask() throws Exception {
        // The task goes from queued to paused, back to queued, then to cancelled; acknowledging
        // the cancelled task removes it from the listing.
        host = new Host();
        send("setDownloadScope", scope());
        assertEquals("queued", enqueue(ID, 1000).getString("state"));
        List<?> tasks = list();
        assertEquals(1, tasks.size());
        assertTrue(tasks.get(0).toString().contains(ID));
        assertEquals("paused", control("pauseDownload", ID).getString("state"));
        assertEquals("queued", control("resumeDownload", ID).getString("state"));
        assertEquals("cancelled", control("cancelDownload", ID).getString("state"));
        assertTrue(control("acknowledgeDownload", ID).getBoolean("acknowledged"));
        assertTrue(list().isEmpty());
    }

    @Test
    public void enqueueRejectsAnotherDescriptorAndAnUnconfirmedRequest() throws Exception {
        host = new Host();
        send("setDownloadScope", scope());
        // A second enqueue of the same id with byteLength 2000 conflicts with the 1000-byte
        // descriptor already stored.
        enqueue(ID, 1000);
        assertEquals("transfer_immutable_conflict", send("enqueueDownload", scope().put("serverToken", "tok")
                .put("requested", true).put("descriptor", descriptor(ID, 2000))).error);
        assertEquals("transfer_download_confirmation_required", send("enqueueDownload",
                scope().put("serverToken", "tok").put("descriptor", descriptor(ID, 1000))).error);
    }

    @Test
    public void backgroundDownloadRunsServiceAndJobUntilTheHiddenTaskKeyStopsIt() throws Exception {
        // The server holds one chunk of 1032 bytes, the 1000-byte body plus 32, the same size
        // AppStart builds for --ready.
        server.putReadyTransfer(VAULT, descriptor(ID, 1000), List.of(new byte[1032]));
        host = new Host();
        host.grantAll();
        send("setDownloadScope", scope());
        enqueue(ID, 1000);
        // The foreground service took its wake lock and let it go; the job ran and asked to run again.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("bellevo:download", shadowOf(lock).getTag());
        assertFalse(lock.isHeld());
        assertTrue(host.jobsRun.stream().anyMatch(job -> job.getId() == 6042));
        assertTrue(shadowOf(host.jobs.get(6042)).getIsJobFinished());
        assertTrue(shadowOf(host.jobs.get(6042)).getIsRescheduleNeeded());
        // NativeDownloadRunner.downloadFile reads each task's key with getString(""), a hidden
        // string: the listing throws before any request, and the task stays queued.
        assertTrue(server.requests().isEmpty());
        assertEquals("queued", ((java.util.Map<?, ?>) list().get(0)).get("state"));
    }

    @Test
    public void notificationPauseActionPausesTheTask() throws Exception {
        host = new Host();
        host.grantAll();
        send("setDownloadScope", scope());
        enqueue(ID, 1000);
        Notification notice = NativeDownloadScheduler.buildNotification(host.app, false);
        assertEquals(1, notice.actions.length);
        notice.actions[0].actionIntent.send();
        // Sending the action's PendingIntent only posts the broadcast; idling the main looper
        // delivers it before the listing is read.
        shadowOf(Looper.getMainLooper()).idle();
        java.util.Map<?, ?> task = (java.util.Map<?, ?>) list().get(0);
        assertEquals("paused", task.get("state"));
        assertEquals("user", task.get("pauseReason"));
    }

    @Test
    public void scopeChangesPauseAndRequeueTasksAndControlsMustMatchIt() throws Exception {
        host = new Host();
        // This scope names a different vault, so the first enqueue lands paused with pauseReason
        // scope until the matching scope is set.
        JSONObject other = new JSONObject().put("destination", server.destination()).put("vaultId", "lbv1.BBBBBBBBBBBBBBBBBBBBBBBB");
        send("setDownloadScope", other);
        JSONObject task = enqueue(ID, 1000);
        assertEquals("paused", task.getString("state"));
        assertEquals("scope", task.getString("pauseReason"));
        send("setDownloadScope", scope());
        assertEquals("queued", ((java.util.Map<?, ?>) list().get(0)).get("state"));
        assertEquals("transfer_scope_changed", send("pauseDownload", other.put("id", ID)).error);
        control("pauseDownload", ID);
        send("setDownloadScope", other);
        // A user pause survives the scope change, but resuming outside the stored scope is refused.
        assertEquals("user", ((java.util.Map<?, ?>) list().get(0)).get("pauseReason"));
        assertEquals("transfer_scope_changed", send("resumeDownload", scope().put("id", ID).put("serverToken", "t")).error);
    }

    @Test
    public void withoutNotificationPermissionTheTaskIsBlocked() throws Exception {
        // Denying POST_NOTIFICATIONS at launch makes enqueue answer a blocked task, and no job
        // runs.
        host = new Host(new Intent(Intent.ACTION_MAIN).setClass(org.robolectric.RuntimeEnvironment.getApplication(),
                MainActivity.class), List.of(Manifest.permission.POST_NOTIFICATIONS));
        send("setDownloadScope", scope());
        JSONObject task = enqueue(ID, 1000);
        assertEquals("blocked", task.getString("state"));
        assertEquals("background_notification_required", task.getString("lastError"));
        assertTrue(host.jobsRun.isEmpty());
    }

    @Test
    public void acknowledgeNeedsAFinishedTaskAndAnAcknowledgedOneCanBeQueuedAgain() throws Exception {
        host = new Host();
        host.grantAll();
        send("setDownloadScope", scope());
        enqueue(ID, 1000);
        // A queued task cannot be acknowledged; it must first reach a finished state such as
        // cancelled.
        assertEquals("native_download_not_complete", send("acknowledgeDownload", scope().put("id", ID)).error);
        control("cancelDownload", ID);
        control("acknowledgeDownload", ID);
        JSONObject again = enqueue(ID, 1000);
        assertEquals("queued", again.getString("state"));
        assertFalse(again.has("acknowledged"));
        // Cancel raised the epoch to 2; the rebuilt task takes the next one.
        assertEquals(3, NativeDownloadQueue.readJson(NativeDownloadQueue.taskFile(host.store, ID)).getLong("epoch"));
    }

    @Test
    public void fullQueueEvictsOldestAcknowledgedTasksAndRefusesTooManyOpenOnes() throws Exception {
        host = new Host();
        send("setDownloadScope", scope());
        // The 1900 acknowledged, cancelled tasks are written straight into the store instead of
        // going through the commands.
        String[] ids = new String[1900];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = java.util.UUID.randomUUID().toString();
            // updatedAt is 1000 + (i * 7919) % 1900. Because 7919 and 1900 share no factor, each
            // value from 1000 to 2899 occurs once, in scrambled order: i = 0 gives 1000 and i = 1
            // gives 1319.
            NativeDownloadQueue.writeJson(NativeDownloadQueue.taskFile(host.store, ids[i]), new JSONObject().put("id", ids[i])
                    .put("state", "cancelled").put("acknowledged", true).put("updatedAt", 1000 + (i * 7919) % 1900));
        }
        enqueue(ID, 1000);
        // The 900 oldest by updatedAt go, 1000 acknowledged stay.
        for (int i = 0; i < ids.length; i++) {
            long updatedAt = 1000 + (i * 7919) % 1900;
            // The tasks expected to survive are exactly those with updatedAt of 1900 or more; for
            // example, i = 1, at 1319, must be gone.
            assertEquals(ids[i], updatedAt >= 1900, NativeDownloadQueue.taskFile(host.store, ids[i]).exists());
        }
        // These 99 paused tasks join the ID task, none of them acknowledged, and a further enqueue
        // under a new id is refused as full.
        for (int i = 1; i < 100; i++) {
            String id = java.util.UUID.randomUUID().toString();
            NativeDownloadQueue.writeJson(NativeDownloadQueue.taskFile(host.store, id), new JSONObject().put("id", id).put("state", "paused"));
        }
        assertEquals("native_download_queue_full", send("enqueueDownload", scope().put("serverToken", "tok")
                .put("requested", true).put("descriptor", descriptor("21111111-2222-4333-8444-555555555555", 1000))).error);
    }
}
