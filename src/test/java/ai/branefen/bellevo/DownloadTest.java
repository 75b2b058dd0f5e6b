package ai.branefen.bellevo;

import static org.junit.Assert.*;

import androidx.core.content.ContextCompat;
import androidx.core.app.NotificationManagerCompat;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    static final String VAULT = "lbv1.AAAAAAAAAAAAAAAAAAAAAAAA", ID = "11111111-2222-4333-8444-555555555555";
    @Test
    public void probe() throws Exception {
        TransferServer server = TransferServer.start(0);
        Host host = new Host();
        String scope = "\"destination\":\"" + server.destination() + "\",\"vaultId\":\"" + VAULT + "\"";
        System.out.println(host.send("setDownloadScope", "{" + scope + "}"));
        System.out.println(host.settle(30000));
        String d = "{\"id\":\"" + ID + "\",\"kind\":\"transfer\",\"byteLength\":1000,\"chunkSize\":8388608,\"chunkCount\":1,\"encryptedMetadata\":\"lbtm1.AAAAAAAAAAAAAAAA.abc\"}";
        long t = System.currentTimeMillis();
        System.out.println(host.send("enqueueDownload", "{" + scope + ",\"serverToken\":\"tok\",\"requested\":true,\"descriptor\":" + d + "}"));
        System.out.println(System.currentTimeMillis() - t);
        host.pump(() -> false, 3000);
        System.out.println(host.settle(30000) + " " + host.services + " " + host.jobsRun);
        System.out.println(System.currentTimeMillis() - t);
        System.out.println(host.send("listDownloads", "{}"));
    }
}
