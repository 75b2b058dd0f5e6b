package ai.branefen.bellevo;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as its users do and runs the plugin commands given on the command
 * line (see README: build/start.sh). Options, before the commands:
 *   --deny microphone|notifications|camera|PERMISSION   deny that permission when Android asks
 *   --pick FILE        answer pickers and the camera with FILE (a folder for tree pickers); else cancel
 *   --toggle [CAPABILITY]   launch with the quick-recording toggle intent (its stored capability, or the one given)
 *   --share FILE       launch with a SEND intent carrying FILE
 *   --server           run the transfer server replacement on loopback; {server} in arguments is its URL
 *   --ready VAULT DESCRIPTOR   the transfer server holds a ready transfer of that descriptor
 * {$NAME} in arguments is the string field NAME of the latest answer that had one (in a list, the first).
 * Commands: NAME JSON, several in a row; "@audio {recordingId, bytes}" writes that many bytes to the
 * recording's blob, standing in for the microphone; "@append {file, bytes}" appends bytes to a file;
 * "@pick FILE" answers the following pickers with FILE; "@stored {handle, file?, name?, mime?}"
 * makes a stored download as the core does (see stored); "@chunks {handles, byteLength}" makes the
 * stored chunks of an upload (see chunks); "@server {fail?, retryAfter?, id?}" has the transfer
 * server answer its next request with that status, and prints a held transfer's status and chunks.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    // Robolectric loads this class again in its sandbox, so the arguments travel as a property.
    private static final String ARGUMENTS = "bellevo.start.arguments";
    static String[] arguments = {};

    public static void main(String[] args) {
        System.setProperty(ARGUMENTS, String.join("\u0000", args));
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String given = System.getProperty(ARGUMENTS, "");
        arguments = given.isEmpty() ? new String[0] : given.split("\u0000", -1);
        List<String> denied = new ArrayList<>();
        File pick = null;
        Intent launch = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        TransferServer server = null;
        int i = 0;
        while (i < arguments.length && arguments[i].startsWith("--")) {
            String option = arguments[i++];
            switch (option) {
                case "--deny":
                    denied.add(permission(arguments[i++]));
                    break;
                case "--pick":
                    pick = new File(arguments[i++]).getAbsoluteFile();
                    break;
                case "--toggle":
                    launch = NativeRecordingShortcuts.INSTANCE.createToggleIntent(RuntimeEnvironment.getApplication());
                    if (i < arguments.length && !arguments[i].startsWith("-") && !isCommandAhead(i)) {
                        launch.putExtra("ai.branefen.bellevo.recordingShortcutCapability", arguments[i++]);
                    }
                    break;
                case "--share":
                    launch = new Intent(Intent.ACTION_SEND).setType("application/octet-stream");
                    launch.putExtra(Intent.EXTRA_STREAM, share(new File(arguments[i++]).getAbsoluteFile()));
                    break;
                case "--server":
                    if (server == null) server = TransferServer.start(0);
                    break;
                case "--ready": {
                    if (server == null) server = TransferServer.start(0);
                    String vault = arguments[i++];
                    JSONObject ready = new JSONObject(arguments[i++]);
                    List<byte[]> chunks = new ArrayList<>();
                    for (long left = ready.getLong("byteLength"); left > 0; left -= ready.getLong("chunkSize")) {
                        chunks.add(new byte[(int) Math.min(left, ready.getLong("chunkSize")) + 32]);
                    }
                    server.putReadyTransfer(vault, ready, chunks);
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown option " + option);
            }
        }
        if (launch.getComponent() == null) launch.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        Host host = new Host(launch, denied);
        host.pick = pick;
        System.out.println("store: " + host.store.getPath());
        if (server != null) System.out.println("server: " + server.destination());
        Map<String, String> fields = new HashMap<>();
        for (; i < arguments.length; i += 2) {
            String name = arguments[i];
            String json = i + 1 < arguments.length ? arguments[i + 1] : "{}";
            if (server != null) json = json.replace("{server}", server.destination());
            for (Map.Entry<String, String> field : fields.entrySet()) json = json.replace("{$" + field.getKey() + "}", field.getValue());
            System.out.println("> " + name + " " + json);
            if (name.equals("@audio")) {
                JSONObject args = new JSONObject(json);
                host.writeAudio(args.getString("recordingId"), args.getInt("bytes"));
                continue;
            }
            if (name.equals("@pick")) {
                host.pick = new File(json).getAbsoluteFile();
                continue;
            }
            if (name.equals("@stored")) {
                stored(host, new JSONObject(json));
                continue;
            }
            if (name.equals("@chunks")) {
                chunks(host, new JSONObject(json));
                continue;
            }
            if (name.equals("@server") && server != null) {
                JSONObject args = new JSONObject(json);
                if (args.has("fail")) server.failNext(args.getInt("fail"), args.optInt("retryAfter", -1));
                if (args.has("id")) {
                    System.out.println("server: " + server.status(args.getString("id")));
                    for (Map.Entry<Integer, byte[]> chunk : server.chunks(args.getString("id")).entrySet()) {
                        System.out.println("server chunk " + chunk.getKey() + ": " + chunk.getValue().length + " bytes, sha256 " + NativeUploadQueue.hash(chunk.getValue()));
                    }
                }
                continue;
            }
            if (name.equals("@append")) {
                JSONObject args = new JSONObject(json);
                Files.write(new File(args.getString("file")).toPath(), new byte[args.getInt("bytes")], StandardOpenOption.APPEND);
                continue;
            }
            Host.Answer answer = host.send(name, new JSONObject(json));
            System.out.println(answer);
            remember(answer.value, fields);
            host.settle(30000);
        }
        if (server != null) server.stop();
    }

    /** The string fields of an answer (the first of each name, depth first), for {$name} in later arguments. */
    private static void remember(Object value, Map<String, String> fields) throws JSONException {
        if (value instanceof List) value = new JSONArray((List<?>) value);
        if (value instanceof Map) value = new JSONObject((Map<?, ?>) value);
        if (value instanceof JSONArray) {
            for (int k = ((JSONArray) value).length() - 1; k >= 0; k--) remember(((JSONArray) value).get(k), fields);
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object field = object.get(key);
                if (field instanceof String) fields.put(key, (String) field); else remember(field, fields);
            }
        }
    }

    /**
     * The app's core's part: an owned stored file with cachePurpose "download" under the given
     * handle: FILE's bytes, complete; without "file", the empty, incomplete zip placeholder that
     * pickFolder fills.
     */
    private static void stored(Host host, JSONObject args) throws Exception {
        String handle = args.getString("handle");
        boolean complete = args.has("file");
        Files.write(NativeMediaFiles.blobFile(host.store, handle).toPath(),
                complete ? Files.readAllBytes(new File(args.getString("file")).toPath()) : new byte[0]);
        NativeMediaFiles.writeJsonAtomically(NativeMediaFiles.jsonFile(host.store, handle),
                NativeMediaFiles.createMetadata(host.store, handle, args.optString("name", "archive.zip"),
                        args.optString("mime", "application/zip"), complete).put("cachePurpose", "download")
                        .put("cacheCreatedAt", System.currentTimeMillis()).put("cacheSessionId", java.util.UUID.randomUUID().toString()));
    }

    /**
     * The app's core's part for an upload: the encrypted chunks of a byteLength-long file under the
     * given handles, as stored chunks: owned, complete, cachePurpose "chunk", each "LBT1" and its
     * share plus 32 bytes long (8 MiB shares, the last the rest).
     */
    private static void chunks(Host host, JSONObject args) throws Exception {
        JSONArray handles = args.getJSONArray("handles");
        long byteLength = args.getLong("byteLength");
        for (int i = 0; i < handles.length(); i++) {
            String handle = handles.getString(i);
            byte[] body = new byte[(int) (Math.min(8388608L, byteLength - i * 8388608L) + 32)];
            for (int p = 4; p < body.length; p++) body[p] = (byte) (p * 31 + i);
            System.arraycopy(new byte[] {'L', 'B', 'T', '1'}, 0, body, 0, 4);
            Files.write(NativeMediaFiles.blobFile(host.store, handle).toPath(), body);
            NativeMediaFiles.writeJsonAtomically(NativeMediaFiles.jsonFile(host.store, handle), NativeMediaFiles.createMetadata(
                    host.store, handle, "ciphertext.chunk", "application/octet-stream", true).put("cachePurpose", "chunk"));
            System.out.println("chunk " + i + ": " + body.length + " bytes, sha256 " + NativeUploadQueue.hash(body));
        }
    }

    private static boolean isCommandAhead(int i) {
        return i + 1 < arguments.length && arguments[i + 1].startsWith("{");
    }

    private static Uri share(File file) {
        return android.provider.DocumentsContract.buildDocumentUri(HostDocuments.AUTHORITY, file.getPath());
    }

    static String permission(String name) {
        switch (name) {
            case "microphone": return Manifest.permission.RECORD_AUDIO;
            case "notifications": return Manifest.permission.POST_NOTIFICATIONS;
            case "camera": return Manifest.permission.CAMERA;
            default: return name;
        }
    }
}
