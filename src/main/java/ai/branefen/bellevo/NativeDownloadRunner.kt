/*
 * Runs the queued downloads for one media root on a pool of at most three concurrent lanes. Each
 * lane fetches one task's chunks over HTTP and stores them as blob files with JSON metadata.
 * downloadFile registers a Session for the root's canonical path, keeps picking runnable tasks and
 * hands each one to runFile through a Lane. Every read or write of a task goes through
 * currentItem, which aborts the lane once the session stops, the deadline passes, or the task's
 * epoch, state or scope changes on disk. cancelStaleLanes disconnects the in-flight request of
 * such lanes so that blocked reads return.
 */
package ai.branefen.bellevo

import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

internal object NativeDownloadRunner {
    /**
     * Shared between the driver loop and its lanes: stop belongs to the caller, and finishing is
     * set once downloadFile stops taking new work. lanes maps each task handle to its running Lane
     * and is guarded by synchronizing on the map itself.
     */
    internal class Session(val stop: AtomicBoolean) {
        val finishing = AtomicBoolean(false); val lanes = linkedMapOf<String, Lane>()
    }
    /**
     * epoch is captured when the lane is scheduled and compared with the stored task. connection
     * is volatile because cancelStaleLanes reads it from another thread in order to disconnect it.
     */
    internal class Lane(val epoch: Long, @JvmField val handle: String) {
        @JvmField @Volatile var connection: HttpURLConnection? = null
    }
    /**
     * A single thread runs the request watchdogs, and removeOnCancelPolicy drops a cancelled
     * watchdog from the queue instead of keeping it until its 120 s delay runs out.
     */
    private val scheduler = ScheduledThreadPoolExecutor(1).apply { removeOnCancelPolicy = true }
    /**
     * Keyed by canonical path, so two File objects that name the same directory share one session.
     * Access is guarded by synchronizing on the map.
     */
    private val sessions = linkedMapOf<String, Session>()
    /**
     * A task in any other state makes currentItem throw and cancelStaleLanes treat its lane as
     * stale.
     */
    private val activeStates = listOf("queued", "downloading", "waiting_network")

    @JvmStatic
    fun listRunnableItems(mediaRoot: File): List<JSONObject> {
        // The scope and the task list are read under one hold of the queue lock, so both come from
        // the same snapshot.
        synchronized(NativeDownloadQueue.lock) {
            val scope = NativeDownloadQueue.readScope(mediaRoot)
            return NativeDownloadQueue.loadAll(mediaRoot).filter {
                NativeDownloadQueue.matchesScope(it, scope) && activeStates.contains(it.optString("state"))
            }
        }
    }

    /**
     * Re-reads the task file on every call instead of trusting an in-memory copy, so changes made
     * elsewhere are noticed between steps. Example: if the task was requeued with epoch 5 while
     * this lane holds epoch 4, the check fails and DownloadStopped unwinds the lane.
     */
    private fun currentItem(mediaRoot: File, handle: String, session: Session, deadline: Long, epoch: Long): JSONObject {
        synchronized(NativeDownloadQueue.lock) {
            val item = NativeDownloadQueue.readJson(NativeDownloadQueue.taskFile(mediaRoot, handle))
            if (session.stop.get() || session.finishing.get() || SystemClock.elapsedRealtime() >= deadline || item.optLong("epoch") != epoch || !activeStates.contains(item.optString("state")) || !NativeUploadQueue.isSameScope(item, NativeDownloadQueue.readScope(mediaRoot))) throw DownloadStopped()
            return item
        }
    }

    /**
     * The validation, the change and the save all happen inside one hold of the queue lock, so no
     * other writer can slip in between them. The nested synchronized call in currentItem re-enters
     * the same lock.
     */
    private fun updateItem(mediaRoot: File, handle: String, session: Session, deadline: Long, epoch: Long, update: (JSONObject) -> Unit): JSONObject {
        synchronized(NativeDownloadQueue.lock) {
            val item = currentItem(mediaRoot, handle, session, deadline, epoch)
            update.invoke(item)
            NativeDownloadQueue.saveTask(mediaRoot, item)
            return item
        }
    }

    /**
     * preparable re-validates the task and returns a fresh copy, update persists a change and
     * returns the saved task, and progress reports it. First a probe request checks the remote
     * descriptor, then each chunk is either verified from disk or downloaded.
     */
    private fun downloadChunks(mediaRoot: File, item: JSONObject, lane: Lane, preparable: () -> JSONObject, update: ((JSONObject) -> Unit) -> JSONObject, progress: (JSONObject) -> Unit) {
        val descriptor = item.getJSONObject("descriptor")
        val handle = item.getString("")
        val probe = sendRequest(preparable, item, lane, "/$handle") { http ->
            val connection = http as HttpURLConnection
            // The probe body is capped at 150,000 bytes twice: once by the declared length, which
            // may be -1 when unknown, and again by the bytes actually read.
            if (connection.contentLengthLong > 150_000) throw IllegalArgumentException("transfer_response_too_large")
            val bytes = ByteArrayOutputStream()
            connection.inputStream.use { stream ->
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    // Checking on every buffer lets a stopped session abort in the middle of a
                    // body.
                    preparable()
                    val size = stream.read(buffer)
                    if (size < 0) break
                    if (bytes.size() + size > 150_000) throw IllegalArgumentException("transfer_response_too_large")
                    bytes.write(buffer, 0, size)
                }
            }
            JSONObject(bytes.toString("UTF-8"))
        } as JSONObject
        val descriptorNow = NativeDownloadQueue.validateDescriptor(probe.getJSONObject("item"))
        // The server's descriptor must match the queued one field by field.
        descriptor.keys().forEach { key -> if (descriptorNow.get(key).toString() != descriptor.get(key).toString()) throw IllegalArgumentException("transfer_immutable_conflict") }
        if (probe.getJSONObject("item").getString("status") != "ready") throw IllegalArgumentException("transfer_not_ready")
        // Chunks are handled in index order. Each pass re-reads the task, so the journal includes
        // chunks saved by earlier passes or earlier runs.
        repeat(descriptor.getInt("chunkCount")) { index ->
            var current = preparable()
            val downloaded = current.getJSONArray("downloadedChunks"); val existing = (0 until downloaded.length()).map { downloaded.getJSONObject(it) }.firstOrNull { it.getInt("index") == index }
            if (existing != null) {
                val savedIndex = existing.getInt("index")
                if (savedIndex < 0 || savedIndex >= current.getJSONObject("descriptor").getInt("chunkCount")) throw IllegalArgumentException("invalid_transfer_chunk")
                val savedHandle = existing.getString("handle")
                val savedFile = NativeMediaFiles.blobFile(mediaRoot, savedHandle); val savedMeta = NativeMediaFiles.readJson(NativeMediaFiles.jsonFile(mediaRoot, savedHandle))
                val savedLength = NativeDownloadQueue.chunkLength(current, savedIndex)
                // A journaled chunk counts only if its metadata, the journal entry, the file
                // length and a freshly computed SHA-256 all agree with the expected length. A
                // mismatch fails the task rather than downloading the chunk again, and the whole
                // file is hashed again on each resume.
                val ready = savedMeta.optBoolean("complete") && savedMeta.optBoolean("owned") && savedMeta.optString("cachePurpose") == "chunk" && savedMeta.getLong("byteLength") == savedLength && existing.getLong("byteLength") == savedLength && savedFile.length() == savedLength && NativeUploadQueue.hashFile(savedFile) == existing.getString("sha256")
                if (!ready) throw IllegalArgumentException("transfer_local_chunk_missing")
                FileInputStream(savedFile).use { stream -> val header = ByteArray(4); if (stream.read(header) != 4 || !header.contentEquals(byteArrayOf())) throw IllegalArgumentException("invalid_transfer_chunk") }
            } else {
            val size = NativeDownloadQueue.chunkLength(item, index)
            val pending = current.optJSONObject("pendingChunk")
            // Reuse the handle of an interrupted chunk, otherwise reserve a new one first.
            val chunkHandle = when { pending != null && pending.optInt("index", -1) == index -> pending.getString("handle"); else -> UUID.randomUUID().toString().also { nextHandle -> update.invoke { it.put("pendingChunk", JSONObject().put("index", index).put("handle", nextHandle)) } } }
            // The metadata is first written with complete=false and is switched to true only after
            // the body has been verified and synced.
            val metadata = JSONObject().put("handle", chunkHandle).put("name", "ciphertext.chunk").put("mime", "application/octet-stream").put("byteLength", size).put("owned", true).put("complete", false).put("cachePurpose", "chunk").put("cacheCreatedAt", System.currentTimeMillis()).put("cacheSessionId", UUID.randomUUID().toString())
            // Pinning and the metadata write happen under the queue lock after one last stop
            // check, so a stopped lane creates no new chunk entries.
            synchronized(NativeDownloadQueue.lock) {
                preparable()
                NativeDownloadQueue.pinChunk(mediaRoot, handle, chunkHandle)
                NativeMediaFiles.writeJsonAtomically(NativeMediaFiles.jsonFile(mediaRoot, chunkHandle), metadata)
            }
            // The task's loaded count before this chunk, used as the base for progress within the
            // chunk.
            val beforeLoaded = current.optLong("loaded")
            val sha256 = sendRequest(preparable, item, lane, "/$handle/chunks/$index") { http ->
                val connection = http as HttpURLConnection
                // The response must declare exactly the expected chunk length, so a response of
                // unknown length (-1) is rejected.
                if (connection.contentLengthLong != size) throw IllegalArgumentException("invalid_transfer_chunk")
                val sha = connection.getHeaderField("X-Light-Boat-SHA256") ?: ""
                if (!Regex("").matches(sha)) throw IllegalArgumentException("invalid_transfer_chunk")
                val hasher = MessageDigest.getInstance("SHA-256"); val header = ByteArrayOutputStream()
                synchronized(NativeDownloadQueue.lock) {
                    preparable()
                    // append=false truncates any bytes left by an interrupted attempt that reused
                    // this handle. The stream is opened under the lock after a stop check.
                    FileOutputStream(NativeMediaFiles.blobFile(mediaRoot, chunkHandle), false)
                }.use { out -> connection.inputStream.use { stream ->
                    val buffer = ByteArray(128 * 1024); var loaded = 0L; var last = 0L
                    while (true) {
                        preparable()
                        val read = stream.read(buffer)
                        if (read < 0) break
                        loaded += read
                        // Stops the body as soon as it runs past the declared length, before
                        // writing the extra bytes.
                        if (loaded > size) throw IllegalArgumentException("invalid_transfer_chunk")
                        // The first four bytes are collected for the header check after the loop.
                        if (header.size() < 4) header.write(buffer, 0, minOf(read, 4 - header.size()))
                        out.write(buffer, 0, read)
                        hasher.update(buffer, 0, read)
                        val now = System.currentTimeMillis()
                        // Progress is reported at most every 250 ms.
                        if (now - last >= 250L) { NativeUploadQueue.recordProgress(item, beforeLoaded + maxOf(0L, loaded - 32)); progress.invoke(preparable()); last = now }
                    }
                    if (loaded != size || !header.toByteArray().contentEquals(byteArrayOf())) throw IllegalArgumentException("invalid_transfer_chunk")
                    if (hasher.digest().joinToString("") { "".format(it) } != sha) throw IllegalArgumentException("invalid_transfer_chunk")
                    // The bytes are forced to storage before the metadata marks the chunk
                    // complete, so a chunk that is in the journal survives a crash.
                    out.fd.sync()
                    sha
                } }
            } as String
            // One locked update marks the metadata complete, appends the journal entry, advances
            // loaded, clears pendingChunk and resets attempts. A chunk that succeeds therefore
            // also resets the retry backoff.
            current = update.invoke {
                metadata.put("complete", true)
                NativeMediaFiles.writeJsonAtomically(NativeMediaFiles.jsonFile(mediaRoot, chunkHandle), metadata)
                val journal = it.getJSONArray("downloadedChunks")
                journal.put(JSONObject().put("index", index).put("handle", chunkHandle).put("byteLength", size).put("sha256", sha256))
                it.put("loaded", it.getLong("loaded") + size - 32).put("pendingChunk", JSONObject.NULL).put("attempts", 0).put("nextAttemptAt", 0)
            }
            progress.invoke(current)
            }
        }
    }

    @JvmStatic
    fun cancelStaleLanes(mediaRoot: File, targetHandle: String? = null, targetStop: AtomicBoolean? = null) {
        val session = synchronized(sessions) { sessions[mediaRoot.canonicalPath] } ?: return
        if (targetStop != null && session.stop !== targetStop) return
        synchronized(session.lanes) { session.lanes.values.filter { targetHandle == null || it.handle == targetHandle } }.forEach { lane ->
            val stale = try {
                synchronized(NativeDownloadQueue.lock) {
                    val item = NativeDownloadQueue.readJson(NativeDownloadQueue.taskFile(mediaRoot, lane.handle))
                    session.stop.get() || session.finishing.get() || item.optLong("epoch") != lane.epoch || !activeStates.contains(item.optString("state")) || !NativeUploadQueue.isSameScope(item, NativeDownloadQueue.readScope(mediaRoot))
                }
            } catch (_: Exception) { true }
            // Disconnecting makes the blocked read in the lane throw, and runFile then handles
            // that failure.
            if (stale) lane.connection?.disconnect()
        }
    }

    /**
     * Opens a GET for destination plus suffix, checks the status and returns whatever read parses
     * from the body. On any failure it disconnects, clears the lane's connection and rethrows.
     */
    private fun sendRequest(preparable: () -> JSONObject, item: JSONObject, lane: Lane, suffix: String, read: (HttpURLConnection) -> Any?): Any? {
        preparable()
        val url = URL(item.getString("destination") + suffix)
        // Loopback hosts bypass any configured proxy.
        val connection = if (url.host in listOf("localhost", "", "[::1]", "::1")) url.openConnection(Proxy.NO_PROXY) as HttpURLConnection else url.openConnection() as HttpURLConnection
        lane.connection = connection
        // Redirects are not followed, so a 3xx reply fails the status check below.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000; connection.readTimeout = 30_000; connection.requestMethod = "GET"; connection.useCaches = false
        connection.setRequestProperty("Authorization", "Bearer ${item.getString("serverToken")}")
        connection.setRequestProperty("X-Light-Boat-Vault", item.getString("vaultId"))
        connection.setRequestProperty("Cache-Control", "no-store")
        // A watchdog scheduled 120 seconds ahead limits the whole request beyond the connect and
        // read timeouts. It is cancelled on both exit paths.
        val watchdog = scheduler.schedule(UploadRunnable(3, connection), 120L, TimeUnit.SECONDS)
        val result = try {
            preparable()
            val status = connection.responseCode
            // Example: 503 becomes transfer_http_503 and is retryable, 404 becomes
            // transfer_http_404 and is not, and 410 becomes transfer_expired.
            if (status !in 200..299) throw DownloadFailure(if (status == 410) "transfer_expired" else "transfer_http_$status", status == 408 || status == 429 || status >= 500)
            read.invoke(connection).also { preparable() }
        } catch (error: Throwable) {
            // The connection is cleared only if the lane still holds this one, compared by
            // identity.
            watchdog.cancel(false); connection.disconnect(); if (lane.connection === connection) lane.connection = null
            throw error
        }
        watchdog.cancel(false); if (lane.connection === connection) lane.connection = null
        return result
    }

    @JvmStatic
    fun runFile(mediaRoot: File, lane: Lane, session: Session, deadline: Long, emit: (JSONObject) -> Unit) {
        val handle = lane.handle; val epoch = lane.epoch
        try {
            val started = updateItem(mediaRoot, handle, session, deadline, epoch) {
                it.put("state", "downloading").put("lastError", JSONObject.NULL)
            }
            emit.invoke(NativeDownloadQueue.toPublicView(started))
            downloadChunks(mediaRoot, started, lane, { currentItem(mediaRoot, handle, session, deadline, epoch) }, { update -> updateItem(mediaRoot, handle, session, deadline, epoch, update) }, { emit.invoke(NativeDownloadQueue.toPublicView(it)) })
            val downloaded = updateItem(mediaRoot, handle, session, deadline, epoch) {
                it.put("state", "downloaded").put("loaded", it.getLong("total")).put("lastError", JSONObject.NULL).put("nextAttemptAt", 0)
            }
            emit.invoke(NativeDownloadQueue.toPublicView(downloaded))
        } catch (_: DownloadStopped) {
        } catch (error: Exception) {
            // While the session is stopping or past its deadline, the error is not recorded, and
            // the task keeps its state so it can be resumed later.
            val stopping = session.stop.get() || session.finishing.get() || SystemClock.elapsedRealtime() >= deadline
            val next = if (stopping) null else synchronized(NativeDownloadQueue.lock) {
                val item = NativeDownloadQueue.readJson(NativeDownloadQueue.taskFile(mediaRoot, handle))
                // If the task changed in the meantime, its new state wins and nothing is written.
                if (item.optLong("epoch") != epoch || !activeStates.contains(item.optString("state")) || !NativeUploadQueue.isSameScope(item, NativeDownloadQueue.readScope(mediaRoot))) null else {
                    // A DownloadFailure is kept as it is, and an IOException becomes a retryable
                    // network error. Anything else becomes a non-retryable failure whose code is
                    // the message if it passes the pattern check, or a fixed code otherwise.
                    val failure = when {
                        error is DownloadFailure -> error
                        error is IOException -> DownloadFailure("transfer_network_error", true)
                        else -> DownloadFailure(error.message?.takeIf { Regex("").matches(it) } ?: "native_download_invalid_state", false)
                    }
                    // Attempts stop at 8, and at 8 even a retryable failure blocks the task. The
                    // delay is 5000·2^attempts ms: 1 gives 10 s, 3 gives 40 s, and 6 would give
                    // 320 s, which is capped to 300 s.
                    val attempts = minOf(8, item.optInt("attempts") + 1)
                    val nextRetry = failure.retryable && attempts < 8
                    // Retries back off exponentially, capped at five minutes.
                    item.put("attempts", attempts).put("lastError", failure.code).put("state", if (nextRetry) "waiting_network" else "blocked")
                        .put("nextAttemptAt", if (nextRetry) System.currentTimeMillis() + minOf(300_000L, 5_000L * (1L shl attempts)) else 0L)
                    NativeDownloadQueue.saveTask(mediaRoot, item)
                    // Parsing the string gives a new object, so the emitted view is separate from
                    // the saved item.
                    JSONObject(NativeDownloadQueue.toPublicView(item).toString())
                }
            }
            next?.let { emit.invoke(it) }
        }
    }

    @JvmStatic
    fun downloadFile(
        mediaRoot: File,
        stop: AtomicBoolean,
        timeBudgetMs: Long,
        emit: (JSONObject) -> Unit = {},
    ) {
        // Only one session runs per canonical path, and a second call while one is running returns
        // at once. The loop fills free lanes up to three, waits up to 100 ms for a finished lane
        // and removes it. After stop or deadline, it sets finishing and cancels stale lanes on
        // every pass until none remain.
        val key = mediaRoot.canonicalPath
        val session = Session(stop)
        synchronized(sessions) { if (sessions.containsKey(key)) return; sessions[key] = session }
        val deadline = SystemClock.elapsedRealtime() + timeBudgetMs
        val lanesPool = Executors.newFixedThreadPool(3)
        val completions = ExecutorCompletionService<String>(lanesPool)
        try {
            while (true) {
                if (!stop.get() && SystemClock.elapsedRealtime() < deadline) {
                    val active = synchronized(session.lanes) { session.lanes.keys.toSet() }
                    val free = 3 - active.size
                    val items = if (free > 0) listRunnableItems(mediaRoot) else emptyList()
                    val now = System.currentTimeMillis()
                    // Skips tasks that already have a lane and tasks whose backoff time has not
                    // yet come.
                    val available = items.filter { it.getString("") !in active && it.optLong("nextAttemptAt") <= now }
                    available.take(free).forEach { item ->
                        val fileHandle = item.getString(""); val lane = Lane(item.optLong("epoch"), fileHandle)
                        // The lane is recorded before it is submitted, so the next pass counts it
                        // as active.
                        synchronized(session.lanes) { session.lanes[fileHandle] = lane }
                        completions.submit(DownloadTask(mediaRoot, lane, session, deadline, emit))
                    }
                } else {
                    // Keep waiting until the running lanes have stopped.
                    session.finishing.set(true); cancelStaleLanes(mediaRoot, targetStop = stop)
                }
                // The loop ends only when no lanes remain, which can be on the first pass when
                // nothing is runnable.
                if (synchronized(session.lanes) { session.lanes.isEmpty() }) break
                val finished = completions.poll(100, TimeUnit.MILLISECONDS)
                // The task's result is the key of the lane to remove.
                if (finished != null) synchronized(session.lanes) { session.lanes.remove(finished.get()) }
            }
        } finally {
            // Also runs after an exception. The wait re-cancels stale lanes every second so that
            // lanes blocked on the network are disconnected, and the session is removed only if it
            // is still the registered one.
            session.finishing.set(true); cancelStaleLanes(mediaRoot, targetStop = stop)
            lanesPool.shutdown()
            while (!lanesPool.awaitTermination(1L, TimeUnit.SECONDS)) {
                cancelStaleLanes(mediaRoot, targetStop = stop)
            }
            synchronized(sessions) { if (sessions[key] === session) sessions.remove(key) }
        }
    }
}
