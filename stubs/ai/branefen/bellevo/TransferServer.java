// Replacement: a small working replacement of the transfer server (the records' `destination`,
// http://127.0.0.1:PORT/api/transfers) for runs and tests on loopback. It serves the requests that
// NativeUploadRunner and NativeDownloadRunner send, keeps what it is sent in memory and answers
// from that. Its routes, headers and fields come from those two files only.
package ai.branefen.bellevo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each exchange is logged as "METHOD /path" and takes the next queued failure under the object
 * lock before routing, so a failure answers whatever request comes next and a held PUT is logged
 * before it waits on the latch. Routing checks the bearer and vault headers, then splits the path
 * after BASE; each route throws Reply for a non-2xx answer, which handle turns into a JSON error
 * body. Transfers live in one insertion-ordered map keyed by descriptor id and are read and
 * changed inside synchronized blocks, while request bodies are read outside the lock.
 */
public final class TransferServer {
    public static final String BASE = "/api/transfers";
    private static final Pattern UUID = Pattern.compile("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");

    /** One transfer: its vault, descriptor fields, dedup token, status and the chunk bodies held. */
    private static final class Transfer {
        final String vaultId;
        final JSONObject descriptor;
        final String dedupToken;
        final TreeMap<Integer, byte[]> chunks = new TreeMap<>();
        String status = "uploading";

        Transfer(String vaultId, JSONObject descriptor, String dedupToken) {
            this.vaultId = vaultId;
            this.descriptor = descriptor;
            this.dedupToken = dedupToken;
        }
    }

    /** An answer other than 2xx, thrown to end a request early. */
    private static final class Reply extends Exception {
        final int status;

        Reply(int status, String code) {
            super(code);
            this.status = status;
        }
    }

    private final Map<String, Transfer> transfers = new LinkedHashMap<>();
    private final ArrayDeque<int[]> failures = new ArrayDeque<>();
    private final List<String> requests = new ArrayList<>();
    private String token;
    private java.util.concurrent.CountDownLatch hold;
    private HttpServer server;
    private ExecutorService executor;

    /** Starts on 127.0.0.1; port 0 takes a free port. */
    public static TransferServer start(int port) throws IOException {
        TransferServer transferServer = new TransferServer();
        transferServer.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        transferServer.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "transfer-server");
            thread.setDaemon(true);
            return thread;
        });
        transferServer.server.setExecutor(transferServer.executor);
        transferServer.server.createContext(BASE, transferServer::handle);
        transferServer.server.start();
        return transferServer;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value a record's destination holds to reach this server. */
    public String destination() {
        return "http://127.0.0.1:" + port() + BASE;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The next request, whatever its route, is answered with this status (and Retry-After when >= 0). */
    public synchronized void failNext(int status, int retryAfterSeconds) {
        failures.add(new int[]{status, retryAfterSeconds});
    }

    /** Chunk uploads (PUT) wait, their bodies unread, until release() or 60 s: a slow network held still. */
    public synchronized void holdChunks() {
        hold = new java.util.concurrent.CountDownLatch(1);
    }

    public synchronized void release() {
        if (hold != null) hold.countDown();
        hold = null;
    }

    /** With a token set, only "Bearer token" is accepted; with null (the default) any non-empty one. */
    public synchronized void requireToken(String token) {
        this.token = token;
    }

    /** Every request seen, as "METHOD /path", in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The chunk bodies held for a transfer by index (empty for an unknown id). */
    public synchronized Map<Integer, byte[]> chunks(String id) {
        Map<Integer, byte[]> copy = new TreeMap<>();
        Transfer transfer = transfers.get(id);
        if (transfer != null) {
            for (Map.Entry<Integer, byte[]> entry : transfer.chunks.entrySet()) {
                copy.put(entry.getKey(), entry.getValue().clone());
            }
        }
        return copy;
    }

    /** uploading, ready, or what setStatus put; null for an unknown id. */
    public synchronized String status(String id) {
        Transfer transfer = transfers.get(id);
        return transfer == null ? null : transfer.status;
    }

    /** Sets a held transfer's status; "expired" or "deleted" makes its routes answer 410. */
    public synchronized void setStatus(String id, String status) {
        transfers.get(id).status = status;
    }

    /**
     * Puts a ready transfer in directly, as if it had been uploaded: the descriptor fields of a
     * record (id, kind, byteLength, chunkSize, chunkCount, encryptedMetadata, endedAt, optional
     * dedupToken) and every chunk body in index order, each its plain share plus 32 bytes.
     */
    public synchronized void putReadyTransfer(String vaultId, JSONObject descriptor, List<byte[]> chunks) {
        try {
            JSONObject normalized = normalize(descriptor);
            if (chunks.size() != normalized.getInt("chunkCount")) {
                throw new IllegalArgumentException("chunk count differs from chunkCount");
            }
            Transfer transfer = new Transfer(vaultId, normalized, descriptor.optString("dedupToken", null));
            for (int i = 0; i < chunks.size(); i++) {
                if (chunks.get(i).length != chunkLength(transfer, i)) {
                    throw new IllegalArgumentException("chunk " + i + " is not " + chunkLength(transfer, i) + " bytes");
                }
                transfer.chunks.put(i, chunks.get(i).clone());
            }
            transfer.status = "ready";
            transfers.put(normalized.getString("id"), transfer);
        } catch (Reply | JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    private void handle(HttpExchange exchange) {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            int[] failure;
            java.util.concurrent.CountDownLatch gate;
            synchronized (this) {
                requests.add(method + " " + path);
                failure = failures.poll();
                gate = hold;
            }
            if (gate != null && method.equals("PUT")) {
                gate.await(60, java.util.concurrent.TimeUnit.SECONDS);
            }
            if (failure != null) {
                if (failure[1] >= 0) {
                    exchange.getResponseHeaders().set("Retry-After", Integer.toString(failure[1]));
                }
                sendJson(exchange, failure[0], new JSONObject().put("error", "transfer_server_failure"));
                return;
            }
            try {
                route(exchange, method, path.substring(BASE.length()));
            } catch (Reply reply) {
                sendJson(exchange, reply.status, new JSONObject().put("error", reply.getMessage()));
            }
        } catch (Exception e) {
            try {
                sendJson(exchange, 500, new JSONObject().put("error", "transfer_server_error"));
            } catch (Exception ignored) {
                // The answer has already started; closing below ends it.
            }
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String method, String rest) throws Exception {
        if (!rest.isEmpty() && !rest.startsWith("/")) {
            throw new Reply(404, "not_found");
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        synchronized (this) {
            if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7
                    || (token != null && !authorization.equals("Bearer " + token))) {
                throw new Reply(401, "invalid_transfer_token");
            }
        }
        String vaultId = exchange.getRequestHeaders().getFirst("X-Light-Boat-Vault");
        if (vaultId == null || vaultId.isEmpty()) {
            throw new Reply(400, "invalid_transfer_vault");
        }
        String[] parts = rest.isEmpty() ? new String[0] : rest.substring(1).split("/", -1);
        if (parts.length == 0) {
            // POST /api/transfers: create, or resume a transfer of the same id and descriptor.
            requireMethod(method, "POST");
            sendJson(exchange, 200, create(vaultId, readJson(exchange)));
        } else if (parts.length == 2 && parts[0].equals("recording-dedup") && parts[1].equals("lookup")) {
            requireMethod(method, "POST");
            sendJson(exchange, 200, lookup(vaultId, readJson(exchange)));
        } else if (parts.length == 1) {
            // GET /api/transfers/{id}: the transfer's item.
            requireMethod(method, "GET");
            sendJson(exchange, 200, item(vaultId, parts[0]));
        } else if (parts.length == 2 && parts[1].equals("complete")) {
            requireMethod(method, "POST");
            readJson(exchange);
            sendJson(exchange, 200, complete(vaultId, parts[0]));
        } else if (parts.length == 3 && parts[1].equals("chunks") && parts[2].matches("[0-9]{1,6}")) {
            int index = Integer.parseInt(parts[2]);
            if (method.equals("PUT")) {
                sendJson(exchange, 200, putChunk(exchange, vaultId, parts[0], index));
            } else {
                requireMethod(method, "GET");
                sendChunk(exchange, vaultId, parts[0], index);
            }
        } else {
            throw new Reply(404, "not_found");
        }
    }

    private synchronized JSONObject create(String vaultId, JSONObject body) throws Reply, JSONException {
        JSONObject descriptor = normalize(body);
        String id = descriptor.getString("id");
        String dedupToken = body.optString("dedupToken", null);
        JSONObject reply = new JSONObject();
        if (dedupToken != null) {
            reply.put("dedupVersion", 1);
            // Another live transfer of this vault holding the same token makes this a duplicate.
            Transfer other = byDedupToken(vaultId, dedupToken, id);
            if (other != null) {
                return reply.put("duplicate", true).put("receipt", view(other));
            }
            reply.put("duplicate", false);
        }
        Transfer transfer = transfers.get(id);
        if (transfer == null) {
            transfer = new Transfer(vaultId, descriptor, dedupToken);
            transfers.put(id, transfer);
        } else if (!transfer.vaultId.equals(vaultId) || !transfer.descriptor.toString().equals(descriptor.toString())) {
            throw new Reply(409, "transfer_immutable_conflict");
        } else {
            checkLive(transfer);
        }
        return reply.put("item", view(transfer));
    }

    private synchronized JSONObject lookup(String vaultId, JSONObject body) throws Reply, JSONException {
        String dedupToken = body.optString("dedupToken", "");
        if (dedupToken.isEmpty()) {
            throw new Reply(400, "invalid_recording_dedup_token");
        }
        Transfer match = byDedupToken(vaultId, dedupToken, null);
        return new JSONObject().put("dedupVersion", 1).put("receipt", match == null ? JSONObject.NULL : view(match));
    }

    private synchronized JSONObject item(String vaultId, String id) throws Reply, JSONException {
        return new JSONObject().put("item", view(find(vaultId, id)));
    }

    private synchronized JSONObject complete(String vaultId, String id) throws Reply, JSONException {
        Transfer transfer = find(vaultId, id);
        if (transfer.chunks.size() != transfer.descriptor.getInt("chunkCount")) {
            throw new Reply(409, "transfer_chunks_missing");
        }
        transfer.status = "ready";
        return new JSONObject().put("item", view(transfer)).put("serverTime", System.currentTimeMillis());
    }

    private JSONObject putChunk(HttpExchange exchange, String vaultId, String id, int index) throws Exception {
        long expected;
        synchronized (this) {
            Transfer transfer = find(vaultId, id);
            if (index >= transfer.descriptor.getInt("chunkCount")) {
                throw new Reply(404, "invalid_transfer_chunk");
            }
            if (transfer.status.equals("ready")) {
                throw new Reply(409, "transfer_already_complete");
            }
            expected = chunkLength(transfer, index);
        }
        requireType(exchange, "application/octet-stream");
        byte[] body = readBody(exchange, (int) expected + 1);
        if (body.length != expected) {
            throw new Reply(400, "invalid_transfer_chunk");
        }
        synchronized (this) {
            Transfer transfer = find(vaultId, id);
            transfer.chunks.put(index, body);
            return new JSONObject().put("item", view(transfer));
        }
    }

    private void sendChunk(HttpExchange exchange, String vaultId, String id, int index) throws Exception {
        byte[] body;
        synchronized (this) {
            body = find(vaultId, id).chunks.get(index);
        }
        if (body == null) {
            throw new Reply(404, "invalid_transfer_chunk");
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(body)) {
            hex.append(String.format("%02x", b));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.getResponseHeaders().set("X-Light-Boat-SHA256", hex.toString());
        send(exchange, 200, body);
    }

    /** A held transfer of this vault; 404 when there is none, 410 when expired or deleted. */
    private Transfer find(String vaultId, String id) throws Reply {
        Transfer transfer = transfers.get(id);
        if (transfer == null || !transfer.vaultId.equals(vaultId)) {
            throw new Reply(404, "transfer_not_found");
        }
        checkLive(transfer);
        return transfer;
    }

    private static void checkLive(Transfer transfer) throws Reply {
        if (transfer.status.equals("expired") || transfer.status.equals("deleted")) {
            throw new Reply(410, "transfer_expired");
        }
    }

    private Transfer byDedupToken(String vaultId, String dedupToken, String otherThan) {
        for (Map.Entry<String, Transfer> entry : transfers.entrySet()) {
            Transfer transfer = entry.getValue();
            if (transfer.vaultId.equals(vaultId) && dedupToken.equals(transfer.dedupToken)
                    && (otherThan == null || (!entry.getKey().equals(otherThan)
                    && !transfer.status.equals("expired") && !transfer.status.equals("deleted")))) {
                return transfer;
            }
        }
        return null;
    }

    /** The descriptor fields a transfer keeps, in one fixed order so two descriptors compare as text. */
    private static JSONObject normalize(JSONObject input) throws Reply {
        try {
            String id = input.getString("id");
            long byteLength = input.getLong("byteLength");
            long chunkSize = input.getLong("chunkSize");
            if (!UUID.matcher(id).matches() || byteLength < 1 || chunkSize < 1
                    || input.getInt("chunkCount") != (byteLength + chunkSize - 1) / chunkSize) {
                throw new Reply(400, "invalid_transfer_descriptor");
            }
            JSONObject descriptor = new JSONObject().put("id", id).put("kind", input.getString("kind"))
                    .put("byteLength", byteLength).put("chunkSize", chunkSize)
                    .put("chunkCount", input.getInt("chunkCount")).put("encryptedMetadata", input.getString("encryptedMetadata"));
            if (input.has("endedAt")) {
                descriptor.put("endedAt", input.getLong("endedAt"));
            }
            return descriptor;
        } catch (JSONException e) {
            throw new Reply(400, "invalid_transfer_descriptor");
        }
    }

    /** Item and receipt: the descriptor fields, the chunks held, and the transfer's status fields. */
    private static JSONObject view(Transfer transfer) throws JSONException {
        JSONObject item = new JSONObject(transfer.descriptor.toString());
        return item.put("uploadedChunks", new JSONArray(transfer.chunks.keySet())).put("status", transfer.status)
                .put("processingStatus", "pending").put("noteId", JSONObject.NULL).put("noteDeleted", false);
    }

    /** A chunk body is its plain share plus 32 bytes; every share is chunkSize but the last. */
    private static long chunkLength(Transfer transfer, int index) throws JSONException {
        long chunkSize = transfer.descriptor.getLong("chunkSize");
        return Math.min(chunkSize, transfer.descriptor.getLong("byteLength") - index * chunkSize) + 32;
    }

    private static void requireMethod(String method, String expected) throws Reply {
        if (!method.equals(expected)) {
            throw new Reply(405, "method_not_allowed");
        }
    }

    private static void requireType(HttpExchange exchange, String type) throws Reply {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.startsWith(type)) {
            throw new Reply(415, "unsupported_content_type");
        }
    }

    private static JSONObject readJson(HttpExchange exchange) throws Reply, IOException {
        requireType(exchange, "application/json");
        byte[] body = readBody(exchange, 300_001);
        try {
            if (body.length > 300_000) {
                throw new JSONException("too large");
            }
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new Reply(400, "invalid_transfer_request");
        }
    }

    private static byte[] readBody(HttpExchange exchange, int limit) throws IOException {
        try (InputStream input = exchange.getRequestBody()) {
            return input.readNBytes(limit);
        }
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        send(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
