package ai.branefen.bellevo;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    static final String ID = "11111111-2222-4333-8444-555555555555";
    static final String VAULT = "lbv1.ABCDEFGHIJKLMNOPQRSTUVWX";
    static final long LENGTH = 8388608L + 1000L;
    static final String[] HANDLES = {"aaaaaaaa-0000-4000-8000-000000000000", "aaaaaaaa-0000-4000-8000-000000000001"};
    TransferServer server;
    Host host;

    @Before
    public void start() throws Exception {
        server = TransferServer.start(0);
        host = new Host();
    }

    @After
    public void stop() {
        server.stop();
    }

    JSONObject scope(String vault) throws Exception {
        return new JSONObject().put("destination", server.destination()).put("vaultId", vault);
    }

    /** The stored ciphertext chunks the upload names, as the core writes them: "LBT1", then the body. */
    byte[][] chunks() throws Exception {
        byte[][] bodies = new byte[HANDLES.length][];
        for (int i = 0; i < HANDLES.length; i++) {
            byte[] body = new byte[(int) (Math.min(8388608L, LENGTH - i * 8388608L) + 32)];
            for (int p = 0; p < body.length; p++) body[p] = (byte) (p * 31 + i);
            System.arraycopy(new byte[] {'L', 'B', 'T', '1'}, 0, body, 0, 4);
            Files.write(NativeMediaFiles.blobFile(host.store, HANDLES[i]).toPath(), body);
            NativeMediaFiles.writeJsonAtomically(NativeMediaFiles.jsonFile(host.store, HANDLES[i]), new JSONObject()
                    .put("handle", HANDLES[i]).put("byteLength", body.length).put("owned", true).put("complete", true)
                    .put("cachePurpose", "chunk"));
            bodies[i] = body;
        }
        return bodies;
    }

    JSONObject enqueue(String vault) throws Exception {
        JSONObject descriptor = new JSONObject().put("id", ID).put("kind", "recording").put("byteLength", LENGTH)
                .put("chunkSize", 8388608L).put("chunkCount", 2).put("encryptedMetadata", "lbtm1.ABCDEFGHIJKLMNOP.meta")
                .put("endedAt", 1700000000000L);
        JSONArray list = new JSONArray();
        for (int i = 0; i < HANDLES.length; i++) list.put(new JSONObject().put("index", i).put("handle", HANDLES[i]));
        return scope(vault).put("submitted", true).put("descriptor", descriptor).put("serverToken", "token").put("chunks", list);
    }

    @Test
    public void uploadsRecording() throws Exception {
        byte[][] bodies = chunks();
        assertNull(host.send("setUploadScope", scope(VAULT)).error);
        System.out.println("T0 " + System.currentTimeMillis());         System.out.println(host.send("enqueueUpload", enqueue(VAULT)));; System.out.println("T1 " + System.currentTimeMillis());
        host.settle(30000);
        System.out.println(host.send("listUploads", "{}"));
        System.out.println(server.requests());
        System.out.println("perm " + androidx.core.content.ContextCompat.checkSelfPermission(host.activity, "android.permission.POST_NOTIFICATIONS")
            + " enabled " + androidx.core.app.NotificationManagerCompat.from(host.activity).areNotificationsEnabled()
            + " can " + NativeUploadScheduler.canPostNotifications(host.activity)
            + " ch " + host.activity.getSystemService(android.app.NotificationManager.class).getNotificationChannel("bellevo_uploads_v1"));
    }
}
