/*
 * Drives the upload commands through the Host bridge against a loopback TransferServer started
 * fresh for each test, with two valid ciphertext chunk files written into the Host's store. Each
 * test writes the chunks, usually stores a scope naming that server and a vault, enqueues one
 * two-chunk recording and lets the Host settle. It then reads the record back through listUploads,
 * and the server's request log and held bodies. Server hooks shape the run: holdChunks keeps the
 * first PUT open so a pause, cancel or scope change lands mid-transfer, failNext answers with a
 * status and Retry-After, and putReadyTransfer seeds a transfer for a dedup token to match.
 */
package ai.branefen.bellevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Uploads: the queue commands, the background upload to the transfer server, the notification's pause. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    static final String ID = "11111111-2222-4333-8444-555555555555";
    static final String VAULT = "lbv1.ABCDEFGHIJKLMNOPQRSTUVWX";
    static final String OTHER_VAULT = "lbv1.ZYXWVUTSRQPONMLKJIHGFEDC";
    /**
     * Two chunks at the 8388608-byte chunk size, the first full and the second 1000 bytes, so
     * chunkCount 2 passes the server's check (8389608 + 8388607) / 8388608 = 2.
     */
    static final long LENGTH = 8388608L + 1000L;
    /**
     * One stored chunk handle per index, in order; every enqueue reuses them, which the last test
     * relies on to get transfer_chunk_already_queued.
     */
    static final String[] HANDLES = {"aaaaaaaa-0000-4000-8000-000000000000", "aaaaaaaa-0000-4000-8000-000000000001"};
    TransferServer server;
    Host host;

    @Before
    public void start() throws Exception {
        // Port 0 takes a free port; scope() reads it back through destination().
        server = TransferServer.start(0);
        host = new Host();
    }

    @After
    public void stop() {
        // Releasing first lets a PUT still held by holdChunks go on instead of waiting out its 60
        // s latch before the server stops.
        server.release();
        server.stop();
    }

    JSONObject scope(String vault) throws Exception {
        return new JSONObject().put("destination", server.destination()).put("vaultId", vault);
    }

    /** Sets the scope and lets its background pass end, as the time to a user's next tap would. */
    List<?> setScope(String vault) throws Exception {
        Host.Answer answer = host.send("setUploadScope", scope(vault));
        // Future.get on the empty task returns only after that task has run on the scheduler's
        // executor, so the asserts do not race the pass setUploadScope started.
        NativeUploadScheduler.executor.submit(() -> { }).get();
        assertNull(answer.error);
        // The value is the list of records the scope change touched; scopeChangePausesAndRequeues
        // reads its first entry.
        return (List<?>) answer.value;
    }

    /** The stored ciphertext chunks, as the core writes them: complete, owned, "LBT1"-headed, exact length. */
    byte[][] chunks() throws Exception {
        byte[][] bodies = new byte[HANDLES.length][];
        for (int i = 0; i < HANDLES.length; i++) {
            // Body length is the plain share plus 32, as the server's chunkLength expects: index 0
            // gives 8388608 + 32, index 1 gives min(8388608, 1000) + 32 = 1032.
            byte[] body = new byte[(int) (Math.min(8388608L, LENGTH - i * 8388608L) + 32)];
            // The fill differs per index, so a byte comparison on the server would notice two
            // chunks swapped.
            for (int p = 0; p < body.length; p++) body[p] = (byte) (p * 31 + i);
            // The header is written over the fill, so only bytes from 4 on carry the pattern.
            System.arraycopy(new byte[] {'L', 'B', 'T', '1'}, 0, body, 0, 4);
            Files.write(NativeMediaFiles.blobFile(host.store, HANDLES[i]).toPath(), body);
            NativeMediaFiles.writeJsonAtomically(NativeMediaFiles.jsonFile(host.store, HANDLES[i]), NativeMediaFiles
                    .createMetadata(host.store, HANDLES[i], "ciphertext.chunk", "application/octet-stream", true).put("cachePurpose", "chunk"));
            bodies[i] = body;
        }
        return bodies;
    }

    JSONObject enqueueArgs(String id, String vault) throws Exception {
        // These are the fields the server's normalize keeps; id must match its UUID pattern and
        // chunkCount must equal the ceiling of byteLength / chunkSize.
        JSONObject descriptor = new JSONObject().put("id", id).put("kind", "recording").put("byteLength", LENGTH)
                .put("chunkSize", 8388608L).put("chunkCount", 2).put("encryptedMetadata", "lbtm1.ABCDEFGHIJKLMNOP.meta")
                .put("endedAt", 1700000000000L);
        JSONArray list = new JSONArray();
        for (int i = 0; i < HANDLES.length; i++) list.put(new JSONObject().put("index", i).put("handle", HANDLES[i]));
        // serverToken becomes the bearer; the server takes any non-empty one because requireToken
        // is never called here.
        return scope(vault).put("submitted", true).put("descriptor", descriptor).put("serverToken", "token").put("chunks", list);
    }

    JSONObject enqueue() throws Exception {
        return host.send("enqueueUpload", enqueueArgs(ID, VAULT)).json();
    }

    JSONObject control(String command) throws Exception {
        return host.send(command, scope(VAULT).put("id", ID)).json();
    }

    JSONObject listed() throws Exception {
        List<?> list = (List<?>) host.send("listUploads", "{}").value;
        // Each test enqueues one record, so any other count means a stray or lost record.
        assertEquals(1, list.size());
        return new JSONArray(list).getJSONObject(0);
    }

    long puts() {
        // The server logs a request before a held PUT waits on its latch, so a PUT counts here
        // while it is still hanging.
        return server.requests().stream().filter(r -> r.startsWith("PUT")).count();
    }

    void awaitChunkUpload(long seen) {
        // Waits through host.pump, with a limit of 20000, for the PUT count to pass seen.
        assertTrue(host.pump(() -> puts() > seen, 20000));
    }

    @Test
    public void uploadsRecordingThenAcknowledges() throws Exception {
        byte[][] bodies = chunks();
        setScope(VAULT);
        assertEquals("queued", enqueue().getString("state"));
        // The pin file of the last chunk exists from enqueue on; the assert below shows it gone
        // once the upload ends.
        assertTrue(new File(host.store, HANDLES[1] + ".upload-pin.json").exists());
        assertTrue(host.settle(30000));
        JSONObject record = listed();
        assertEquals("uploaded", record.getString("state"));
        // loaded counts plain bytes, LENGTH, not the 64 extra bytes the two chunk bodies carry.
        assertEquals(LENGTH, record.getLong("loaded"));
        // The server sets ready on complete, which it refuses until both chunk indexes are held.
        assertEquals("ready", server.status(ID));
        assertArrayEquals(bodies[0], server.chunks(ID).get(0));
        assertArrayEquals(bodies[1], server.chunks(ID).get(1));
        assertFalse(new File(host.store, HANDLES[1] + ".upload-pin.json").exists());
        assertTrue(control("acknowledgeUpload").getBoolean("acknowledged"));
        // Acknowledging drops the record, so the list comes back empty.
        assertEquals(0, ((List<?>) host.send("listUploads", "{}").value).size());
    }

    @Test
    public void jobUploadsWhileActivityIsInBackground() throws Exception {
        chunks();
        host.grantAll();
        setScope(VAULT);
        // With the activity paused, the run goes through the scheduled job, whose id and
        // notification id the asserts below check.
        host.controller.pause();
        assertEquals("queued", enqueue().getString("state"));
        assertTrue(host.settle(30000));
        assertEquals(6040, host.jobsRun.get(0).getId());
        assertEquals("uploaded", listed().getString("state"));
        assertNotNull(shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(6041));
    }

    @Test
    public void pausesResumesAndCancelsRunningUpload() throws Exception {
        chunks();
        setScope(VAULT);
        server.holdChunks();
        enqueue();
        awaitChunkUpload(0);
        // The held PUT keeps the run inside a chunk when the pause arrives.
        assertEquals("paused", control("pauseUpload").getString("state"));
        // The pause cut the held request: the run ends, and its failure does not overwrite the pause.
        assertTrue(host.settle(20000));
        assertEquals("user", listed().getString("pauseReason"));
        // The PUT count before resuming, so the wait below needs a fresh chunk request.
        long seen = puts();
        assertEquals("queued", control("resumeUpload").getString("state"));
        awaitChunkUpload(seen);
        assertEquals("cancelled", control("cancelUpload").getString("state"));
        assertTrue(host.settle(20000));
        // Lets the handler still waiting on the latch go on before the server's held bodies are
        // read.
        server.release();
        assertTrue(listed().getBoolean("transportStopped"));
        assertTrue(server.chunks(ID).isEmpty());
        // Cancelling also removes the first chunk's pin file.
        assertFalse(new File(host.store, HANDLES[0] + ".upload-pin.json").exists());
    }

    @Test
    public void notificationPauseActionPausesUpload() throws Exception {
        chunks();
        setScope(VAULT);
        server.holdChunks();
        enqueue();
        awaitChunkUpload(0);
        Notification.Action pause = null;
        for (Notification notification : shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Keeps the first action of the last posted notification that has any.
            if (notification.actions != null) pause = notification.actions[0];
        }
        assertNotNull(pause);
        // Sending the PendingIntent plays the user's tap on the pause action.
        pause.actionIntent.send();
        assertTrue(host.settle(20000));
        JSONObject record = listed();
        assertEquals("paused", record.getString("state"));
        assertEquals("user", record.getString("pauseReason"));
    }

    @Test
    public void serverRetryAfterWaitsForNetwork() throws Exception {
        chunks();
        setScope(VAULT);
        // Twice: the Host runs the scheduled job at once, and a job the service preempts drops its answer.
        server.failNext(503, 120);
        server.failNext(503, 120);
        // Taken before enqueue, so the retry floor below is measured from before the 503 answers.
        long before = System.currentTimeMillis();
        enqueue();
        assertTrue(host.settle(30000));
        JSONObject record = listed();
        assertEquals("waiting_network", record.getString("state"));
        assertEquals("transfer_http_503", record.getString("lastError"));
        // Retry-After 120 s puts the next attempt at least 120000 ms later; the bound allows a
        // 1000 ms margin under that.
        assertTrue(record.getLong("nextAttemptAt") >= before + 119000);
        // Resuming keeps the server's retry time.
        assertEquals("waiting_network", control("resumeUpload").getString("state"));
    }

    @Test
    public void scopeChangePausesAndRequeues() throws Exception {
        chunks();
        setScope(VAULT);
        server.holdChunks();
        enqueue();
        awaitChunkUpload(0);
        // Switching to the other vault while a chunk is held pauses the running record with reason
        // scope.
        JSONObject record = new JSONArray(setScope(OTHER_VAULT)).getJSONObject(0);
        assertEquals("paused", record.getString("state"));
        assertEquals("scope", record.getString("pauseReason"));
        assertEquals("transfer_scope_changed", record.getString("lastError"));
        assertTrue(host.settle(20000));
        // Frees the PUT still held from the first vault's run before the record is read.
        server.release();
        assertEquals("scope", listed().getString("pauseReason"));
        // Commands of the other scope are refused; the record's own scope requeues it and it uploads.
        assertEquals("transfer_scope_changed", host.send("pauseUpload", scope(OTHER_VAULT).put("id", ID)).error);
        assertEquals("queued", new JSONArray(setScope(VAULT)).getJSONObject(0).getString("state"));
        assertTrue(host.settle(30000));
        assertEquals("uploaded", listed().getString("state"));
    }

    @Test
    public void recordingTheServerHoldsEndsDuplicate() throws Exception {
        chunks();
        setScope(VAULT);
        // lbrd1. plus 43 characters; the seeded transfer and the new descriptor carry the same
        // token.
        String token = "lbrd1." + "A".repeat(43);
        // Seeds a ready one-chunk transfer under another id, ID with each 5 turned to 7;
        // byteLength 10 needs one body of 10 + 32 = 42 bytes, which putReadyTransfer checks.
        server.putReadyTransfer(VAULT, new JSONObject(enqueueArgs(ID.replace('5', '7'), VAULT).getJSONObject("descriptor")
                .put("byteLength", 10).put("chunkCount", 1).put("dedupToken", token).toString()), List.of(new byte[42]));
        JSONObject args = enqueueArgs(ID, VAULT);
        args.getJSONObject("descriptor").put("dedupToken", token);
        host.send("enqueueUpload", args).json();
        assertTrue(host.settle(30000));
        JSONObject record = listed();
        assertEquals("duplicate", record.getString("state"));
        assertEquals(ID.replace('5', '7'), record.getJSONObject("receipt").getString("id"));
        // Only the dedup lookup reached the server: no create, no chunk PUT, no complete.
        assertTrue(server.requests().stream().allMatch(r -> r.equals("POST /api/transfers/recording-dedup/lookup")));
    }

    @Test
    public void enqueueRejectsBadInput() throws Exception {
        chunks();
        // No scope has been stored yet, so these rejections come from enqueue and setUploadScope
        // checking their own input.
        assertEquals("invalid_transfer_vault", host.send("enqueueUpload", enqueueArgs(ID, "lbv1.short")).error);
        assertEquals("invalid_transfer_vault", host.send("setUploadScope", scope("vault")).error);
        byte[] body = Files.readAllBytes(NativeMediaFiles.blobFile(host.store, HANDLES[1]).toPath());
        // Changing the first header byte breaks the LBT1 header of the second chunk.
        body[0] = 'X';
        Files.write(NativeMediaFiles.blobFile(host.store, HANDLES[1]).toPath(), body);
        assertEquals("invalid_transfer_chunk", host.send("enqueueUpload", enqueueArgs(ID, VAULT)).error);
        // A blob of only the 4 header bytes, far short of its 1032-byte body, gives
        // transfer_local_chunk_missing.
        Files.write(NativeMediaFiles.blobFile(host.store, HANDLES[1]).toPath(), new byte[] {'L', 'B', 'T', '1'});
        assertEquals("transfer_local_chunk_missing", host.send("enqueueUpload", enqueueArgs(ID, VAULT)).error);
        // Rewrites both chunks whole so the remaining enqueues start from valid blobs.
        chunks();
        // With no scope stored the record waits, paused for scope; a repeat is the same record,
        // a changed one a conflict, and its chunks can't be queued by another upload.
        JSONObject record = enqueue();
        assertEquals("scope", record.getString("pauseReason"));
        assertEquals("paused", enqueue().getString("state"));
        JSONObject changed = enqueueArgs(ID, VAULT);
        changed.getJSONObject("descriptor").put("endedAt", 1700000000001L);
        // Only endedAt differs, by 1 ms, from the record already queued.
        assertEquals("transfer_immutable_conflict", host.send("enqueueUpload", changed).error);
        // A new id that names the same two handles.
        assertEquals("transfer_chunk_already_queued",
                host.send("enqueueUpload", enqueueArgs("11111111-2222-4333-8444-666666666666", VAULT)).error);
    }
}
