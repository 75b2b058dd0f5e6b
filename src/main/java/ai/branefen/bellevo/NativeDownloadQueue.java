/*
 * Keeps each download task as a JSON record named by its UUID under the download-queue directory
 * of a state directory, next to a scope.json record, while per-chunk pin files sit in the state
 * directory itself. Callers load, save and change records through these static helpers.
 * applyControl and listPending hold the shared lock while they read and rewrite records, and
 * NativeDownloadScheduler takes the same lock around its own queue access. A pin file is named
 * after a chunk handle and ties that chunk to one download. pinChunk writes pins, and releasePins
 * removes them once a task is acknowledged. Checked exceptions are rethrown unchecked through
 * sneakyThrow.
 */
package ai.branefen.bellevo;

import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeDownloadQueue {
  /**
   * Shared monitor for read-modify-write of queue records. Java monitors are reentrant, so a
   * thread that holds it can call listPending or applyControl without blocking itself.
   */
  public static final Object lock = new Object();

  /**
   * Chunk i has the length of the smaller of the 8,388,608-byte chunk size and the bytes left
   * after i full chunks, plus a fixed 32. For a total of 20,000,000, i = 0 gives 8,388,640, and i
   * = 2 gives 20,000,000 − 16,777,216 = 3,222,784, so 3,222,816.
   */
  public static long chunkLength(JSONObject t, int i) throws JSONException {
    long chunk = 8388608;
    return Math.min(chunk, t.getLong("total") - (long) i * chunk) + 32;
  }

  /**
   * Deletes the pin of every handle in downloadedChunks and pendingChunk, and skips handles whose
   * pin is already gone. A pin owned by another id, or one not marked download, aborts with
   * transfer_immutable_conflict; pins handled before it stay deleted. A chunk without a handle, or
   * with a non-UUID handle, also throws.
   */
  public static void releasePins(File stateDir, JSONObject t) {
    try {
      List<String> handles = new ArrayList<>();
      JSONArray chunks = t.optJSONArray("downloadedChunks");
      // A task with no chunk list is treated as having no chunks.
      if (chunks == null) chunks = new JSONArray();
      for (int i = 0, l = chunks.length(); i < l; i++)
        handles.add(chunks.getJSONObject(i).getString("handle"));
      JSONObject pending = t.optJSONObject("pendingChunk");
      if (pending != null) handles.add(pending.getString("handle"));
      for (String handle : handles) {
        // The handle must be a UUID before it becomes part of a file name.
        NativeMediaFiles.requireUuid(handle);
        AtomicFile pin = new AtomicFile(NativeMediaFiles.resolveInside(stateDir, handle + ".upload-pin.json"));
        if (!pin.getBaseFile().exists()) continue;
        JSONObject p = readJson(pin.getBaseFile());
        if (!Objects.equals(p.optString("id"), t.getString("id"))
            || !Objects.equals(p.optString("direction"), "download"))
          throw new IllegalArgumentException("transfer_immutable_conflict");
        pin.delete();
      }
    } catch (Exception e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Builds the outward copy from a fixed key list, so serverToken, descriptor, epoch and attempts
   * are never copied, and keys absent on t stay absent. NativeUploadQueue.mergeProgress then
   * receives both objects.
   */
  public static JSONObject toPublicView(JSONObject t) {
    try {
      JSONObject o = new JSONObject();
      for (String k : List.of("id", "destination", "vaultId", "state", "pauseReason",
               "downloadedChunks", "loaded", "total", "lastError", "updatedAt",
               "nextAttemptAt", "acknowledged")) {
        if (t.has(k)) o.put(k, t.get(k));
      }
      NativeUploadQueue.mergeProgress(t, o);
      // pendingChunk is exposed only on cancelled tasks.
      if (Objects.equals(t.optString("state"), "cancelled")
          && t.optJSONObject("pendingChunk") != null)
        o.put("pendingChunk", t.getJSONObject("pendingChunk"));
      return o;
    } catch (Exception e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Creates the directory with mkdir rather than mkdirs, so s must already exist. A failed create
   * throws native_download_storage_failed.
   */
  public static File queueDir(File s) {
    File d = NativeMediaFiles.resolveInside(s, "download-queue");
    if (!d.exists() && !d.mkdir())
      throw new IllegalStateException("native_download_storage_failed");
    return d;
  }

  /**
   * A missing state reads as an empty string and counts as unfinished.
   */
  public static boolean isFinished(JSONObject t) {
    return List.of("downloaded", "cancelled").contains(t.optString("state"));
  }

  /**
   * A record whose UTF-8 JSON exceeds 300,000 bytes is rejected before anything is written, so the
   * old file stays in place.
   */
  public static void writeJson(File f, JSONObject o) throws IOException {
    byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
    if (b.length > 300000)
      throw new IllegalArgumentException("native_download_invalid_state");
    NativeMediaFiles.writeJsonAtomically(f, o);
  }

  /**
   * Reads serverToken, which throws if it is absent, and runs the shared token check. The loop
   * below then allows only 0x20 to 0x7E, so space passes while DEL and control characters fail.
   */
  public static String serverToken(JSONObject t) throws JSONException {
    String token = t.getString("serverToken");
    NativeUploadQueue.validateToken(token);
    // Only printable ASCII is accepted.
    for (int i = 0, l = token.length(); i < l; i++) {
      char c = token.charAt(i);
      if (!(' ' <= c && c < (char) 0x7F))
        throw new IllegalArgumentException("invalid_transfer_token");
    }
    return token;
  }

  /**
   * Loads every task record, sorted by file name and therefore by id string rather than by time.
   */
  public static ArrayList<JSONObject> loadAll(File s) {
    try {
      File d = queueDir(s);
      File[] all = d.listFiles();
      // listFiles returns null on an I/O error or when d is not a directory; that case is treated
      // as an empty queue.
      if (all == null) all = new File[0];
      List<File> f = new ArrayList<>();
      // Only names whose stem, minus ".json", is a UUID are kept; scope.json and any other files
      // are skipped silently.
      for (File child : all) {
        String name = child.getName();
        String stem = name.endsWith(".json")
            ? name.substring(0, name.length() - 5)
            : name;
        try {
          NativeMediaFiles.requireUuid(stem);
        } catch (Exception ignored) {
          continue;
        }
        String fileName = child.getName();
        if (fileName.endsWith(".json")) f.add(child);
      }
      // The cap of 2,000 records is checked before any record is read.
      if (f.size() > 2000)
        throw new IllegalArgumentException("native_download_queue_full");
      f = new ArrayList<>(f);
      f.sort((left, right) -> left.getName().compareTo(right.getName()));
      List<JSONObject> loaded = new ArrayList<>(f.size());
      for (File file : f) {
        JSONObject t = readJson(file);
        String id = t.getString("id");
        NativeMediaFiles.requireUuid(id);
        // A record whose id disagrees with its file name fails the whole load instead of being
        // skipped.
        if (!Objects.equals(id + ".json", file.getName()))
          throw new IllegalArgumentException(
              "native_download_queue_corrupt");
        loaded.add(t);
      }
      return (ArrayList<JSONObject>) loaded;
    } catch (Exception e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Any read or parse failure, whatever its cause, surfaces as IllegalStateException
   * native_download_queue_corrupt.
   */
  public static JSONObject readJson(File f) {
    try {
      return NativeUploadQueue.readRecord(f);
    } catch (Exception e) {
      throw new IllegalStateException("native_download_queue_corrupt");
    }
  }

  /**
   * Only the expected values from s are validated; t's values are only compared. Destination is
   * compared before vaultId is read, so a destination mismatch throws transfer_scope_changed even
   * when t has no vaultId. A missing key in either object throws JSONException.
   */
  public static void requireSameScope(JSONObject t, JSONObject s) throws JSONException {
    String destination = t.getString("destination");
    String expectedDestination = s.getString("destination");
    NativeUploadQueue.validateServer(expectedDestination);
    if (Objects.equals(destination, expectedDestination)) {
      String vaultId = t.getString("vaultId");
      String expectedVaultId = s.getString("vaultId");
      NativeUploadQueue.validateVaultId(expectedVaultId);
      if (Objects.equals(vaultId, expectedVaultId)) {
        return;
      }
    }
    throw new IllegalArgumentException("transfer_scope_changed");
  }

  public static boolean matchesScope(JSONObject t, JSONObject s) {
    return NativeUploadQueue.isSameScope(t, s);
  }

  /**
   * Re-pinning a handle that this same download already owns just rewrites the pin. A pin held by
   * another id, or marked with another direction, throws transfer_chunk_already_queued.
   */
  public static void pinChunk(
      File stateDir, String downloadId, String handle) throws IOException, JSONException {
    NativeMediaFiles.requireUuid(handle);
    File pinFile = NativeMediaFiles.resolveInside(stateDir, handle + ".upload-pin.json");
    if (pinFile.exists()) {
      JSONObject existing = readJson(pinFile);
      if (!Objects.equals(existing.optString("id"), downloadId)
          || !Objects.equals(existing.optString("direction"), "download")) {
        throw new IllegalArgumentException("transfer_chunk_already_queued");
      }
    }
    JSONObject pin = new JSONObject()
                         .put("id", downloadId)
                         .put("handle", handle)
                         .put("direction", "download");
    writeJson(pinFile, pin);
  }

  /**
   * Returns null when scope.json is absent, and callers must handle that.
   */
  public static JSONObject readScope(File stateDir) {
    File file = NativeMediaFiles.resolveInside(queueDir(stateDir), "scope.json");
    if (!file.exists()) {
      file = null;
    }
    if (file != null) {
      return readJson(file);
    }
    return null;
  }

  /**
   * Sets updatedAt to wall-clock milliseconds on the caller's own object before writing, so the
   * in-memory task matches the file.
   */
  public static void saveTask(File stateDir, JSONObject task) {
    try {
      task.put("updatedAt", System.currentTimeMillis());
      String taskId = task.getString("id");
      writeJson(taskFile(stateDir, taskId), task);
    } catch (Exception e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Also creates the queue directory when it is missing; the id is validated before it becomes a
   * file name.
   */
  public static File taskFile(File stateDir, String taskId) {
    File queueRoot = queueDir(stateDir);
    NativeMediaFiles.requireUuid(taskId);
    return NativeMediaFiles.resolveInside(queueRoot, taskId + ".json");
  }

  /**
   * id names the action and command.id names the task. The task file must exist and command must
   * carry the same destination and vaultId. cancel is checked before finished-ness, so it works on
   * finished tasks too. Any other action on a finished task, even an unknown one, returns the view
   * unchanged.
   */
  public static JSONObject applyControl(File stateDir, String id, JSONObject command) {
    try {
      synchronized (lock) {
        String taskId = command.getString("id");
        NativeMediaFiles.requireUuid(taskId);
        JSONObject task = readJson(taskFile(stateDir, taskId));
        requireSameScope(task, command);
        JSONObject jsonObject;
        // acknowledged is saved first, so if releasePins fails, listPending retries pin release
        // for this task on each listing. Pins are released before downloadedChunks and
        // pendingChunk are cleared, because releasePins reads its handles from them.
        if (id.equals("ack")) {
          if (!isFinished(task)) {
            throw new IllegalArgumentException("native_download_not_complete");
          }
          task.put("acknowledged", true);
          saveTask(stateDir, task);
          releasePins(stateDir, task);
          // The second save persists the stripped record, and the returned view shows an empty
          // downloadedChunks.
          for (String transient_ : List.of("serverToken", "descriptor", "pendingChunk")) {
            task.remove(transient_);
          }
          task.put("downloadedChunks", new JSONArray());
          saveTask(stateDir, task);
          jsonObject = toPublicView(task);
        } else if (id.equals("cancel")) {
          task.put("state", "cancelled")
              .put("pauseReason", JSONObject.NULL)
              .put("lastError", JSONObject.NULL)
              .put("nextAttemptAt", 0)
              .put("epoch", task.optLong("epoch") + 1);
          // For an acknowledged task, loaded is recomputed as the sum over kept chunks of
          // byteLength minus 32, each floored at 0. Chunks of 8,388,640 and 3,222,816 give
          // 8,388,608 + 3,222,784 = 11,611,392.
          if (task.optBoolean("acknowledged")) {
            JSONArray loadedChunks = task.optJSONArray("downloadedChunks");
            if (loadedChunks == null) {
              loadedChunks = new JSONArray();
            }
            long retainedLoaded = 0L;
            for (int index = 0, count = loadedChunks.length(); index < count; index++) {
              retainedLoaded += Math.max(
                  0L, loadedChunks.getJSONObject(index).optLong("byteLength") - 32L);
            }
            task.put("loaded", retainedLoaded);
          }
          saveTask(stateDir, task);
          jsonObject = toPublicView(task);
        } else if (isFinished(task)) {
          jsonObject = toPublicView(task);
        } else {
          // Only unfinished tasks reach pause and resume.
          if (id.equals("pause")) {
            task.put("state", "paused").put("pauseReason", "user");
          } else if (id.equals("resume")) {
            // resume also requires the task to match the stored scope.json, not only the command.
            if (!NativeUploadQueue.isSameScope(task, readScope(stateDir))) {
              throw new IllegalArgumentException("transfer_scope_changed");
            }
            // The validated token from command replaces the stored one, and resetting attempts and
            // nextAttemptAt removes any retry delay.
            task.put("serverToken", serverToken(command))
                .put("state", "queued")
                .put("pauseReason", JSONObject.NULL)
                .put("attempts", 0)
                .put("nextAttemptAt", 0);
          } else {
            throw new IllegalStateException("invalid_download_control");
          }
          // Both pause and resume bump epoch and clear lastError before saving.
          task.put("epoch", task.optLong("epoch") + 1).put("lastError", JSONObject.NULL);
          saveTask(stateDir, task);
          jsonObject = toPublicView(task);
        }
        return jsonObject;
      }
    } catch (Exception e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Under the lock, retries pin release for every acknowledged task, then returns public views of
   * the unacknowledged tasks in id order. A conflicting pin on any acknowledged task makes the
   * whole listing throw.
   */
  public static ArrayList listPending(File stateDir) {
    synchronized (lock) {
      List<JSONObject> all = loadAll(stateDir);
      int allIndex = 0;
      int allSize = all.size();
      while (allIndex < allSize) {
        JSONObject task = all.get(allIndex++);
        if (task.optBoolean("acknowledged")) {
          releasePins(stateDir, task);
        }
      }
      List<JSONObject> visible = new ArrayList<>();
      int visibleIndex = 0;
      int visibleSize = all.size();
      while (visibleIndex < visibleSize) {
        JSONObject task = all.get(visibleIndex++);
        if (!task.optBoolean("acknowledged")) {
          visible.add(task);
        }
      }
      List<JSONObject> snapshot = new ArrayList<>(visible.size());
      int snapshotIndex = 0;
      int snapshotSize = visible.size();
      while (snapshotIndex < snapshotSize) {
        JSONObject task = visible.get(snapshotIndex++);
        snapshot.add(toPublicView(task));
      }
      return (ArrayList) snapshot;
    }
  }

  /**
   * Returns a fresh descriptor that holds only the checked fields, so extra input keys are
   * dropped. byteLength must be between 1 and 1,999,999,999, and chunkCount must be its ceiling
   * division by 8,388,608. For example, 20,000,000 gives (20,000,000 + 8,388,607) / 8,388,608 = 3.
   */
  public static JSONObject validateDescriptor(JSONObject input) throws JSONException {
    String mediaId = input.getString("id");
    NativeMediaFiles.requireUuid(mediaId);
    String kind = input.getString("kind");
    long byteLength = input.getLong("byteLength");
    if (!List.of("recording", "transfer").contains(kind)
        || byteLength < 1
        || byteLength >= 2000000000
        || input.getLong("chunkSize") != 8388608
        || input.getInt("chunkCount") != (int) ((byteLength + 8388607) / 8388608)) {
      throw new IllegalArgumentException("invalid_transfer_descriptor");
    }
    // encryptedMetadata is limited to 65,536 characters and must match the whole pattern: the
    // fixed prefix, a dot, exactly 16 characters from A–Z, a–z, 0–9, "_" and "-", a dot, then one
    // or more of the same.
    String metadata = input.getString("encryptedMetadata");
    if (metadata.length() > 65536
        || !Pattern.compile(
         "lbtm1\\.[A-Za-z0-9_-]{16}\\.[A-Za-z0-9_-]+")
                .matcher(metadata)
                .matches()) {
      throw new IllegalArgumentException("invalid_transfer_descriptor");
    }
    JSONObject descriptor = new JSONObject()
                                .put("id", mediaId)
                                .put("kind", kind)
                                .put("byteLength", byteLength)
                                .put("chunkSize", 8388608L)
                                .put("chunkCount", input.getInt("chunkCount"))
                                .put("encryptedMetadata", metadata);
    // Only recordings carry endedAt, and it must be positive; a missing endedAt reads as 0 and
    // fails.
    if (Objects.equals(kind, "recording")) {
      if (input.optLong("endedAt") <= 0) {
        throw new IllegalArgumentException("invalid_transfer_descriptor");
      }
      descriptor.put("endedAt", input.getLong("endedAt"));
    }
    return descriptor;
  }

  // Rethrows checked exceptions unchanged without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
