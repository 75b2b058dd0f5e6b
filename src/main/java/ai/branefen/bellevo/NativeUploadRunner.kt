/*
 * Drives a single-owner upload worker that drains a persistent queue of recordings, sending each
 * one to its destination server as a create request, per-chunk PUTs and a completion request. run
 * claims the process-wide owner slot, then repeatedly picks the first due record, takes a task
 * lease and advances the record through stageRecord, which re-checks under the queue lock that
 * owner, epoch, state and scope are still current before every write. uploadRecording and request
 * call that same check before each network step and while streaming, so a stop, preemption,
 * deadline or cancelled draft aborts the work with UploadStopped or UploadFailure. Failures are
 * written back with an attempt count and a backoff time, and state changes are reported through
 * the progress callback as public views. The owner's live connection is published under lock so
 * cancelMatching, a preempting run and a per-request watchdog can disconnect it.
 */
package ai.branefen.bellevo

import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

@Suppress("TooManyFunctions")
object NativeUploadRunner {
    /**
     * Per-run claim on the upload slot: the queue file, the caller's stop flag, the absolute
     * elapsed-realtime deadline and whether the run was started as preemptable. Only the instance
     * stored in currentOwner may write records; prepareRecord compares it by identity.
     */
    class Owner(
        val file: File,
        val stop: AtomicBoolean,
        val deadline: Long,
        val preemptable: Boolean,
    ) {
        /**
         * Connection of the request in flight, written under lock by request and cleared in
         * request's cleanup and in run's per-record finally, so cancelMatching or a preempting run
         * can disconnect it from another thread.
         */
        @Volatile var connection: HttpURLConnection? = null

        /**
         * Id of the record being uploaded, set only after its lease is taken and reset to null in
         * the finally, so cancelMatching can target a single record.
         */
        @Volatile var activeId: String? = null
        /**
         * Set by a later preemptable run on the same file; the loops then stop, prepareRecord
         * throws, and run returns false.
         */
        val preempted = AtomicBoolean(false)
    }

    /**
     * Guards currentOwner and the owners' connection fields. request takes it while already
     * holding NativeUploadQueue.lock; keep that nesting order, queue lock outside and this lock
     * inside, to avoid deadlock.
     */
    @JvmField val lock = Any()
    /**
     * One thread runs the one-second watchdog ticks of all requests; each request cancels its own
     * schedule in its cleanup.
     */
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    /**
     * The single owner that may upload at a time, or null when idle; replaced only inside lock.
     */
    @JvmField @Volatile var currentOwner: Owner? = null

    /**
     * Returns the records of the file's current scope that still need work (queued, uploading or
     * waiting_network), in the order NativeUploadQueue.all gives, read under the queue lock so
     * scope and records come from one consistent view.
     */
    @JvmStatic
    fun listActiveRecords(file: File): ArrayList<JSONObject> = synchronized(
        NativeUploadQueue.lock,
    ) {
        val scope = NativeUploadQueue.readScope(file)
        NativeUploadQueue.all(file).filterTo(ArrayList()) {
            NativeUploadQueue.isSameScope(it, scope) &&
                it.optString("state") in listOf("queued", "uploading", "waiting_network")
        }
    }

    /**
     * Disconnects the current owner's live connection when every given filter matches; a null
     * filter matches anything, so a call with no arguments drops whatever request is running. It
     * neither sets stop nor edits records; the interrupted request then fails inside run, whose
     * catch decides from stop, preemption and epoch whether anything is stored.
     */
    @JvmStatic
    fun cancelMatching(
        activeId: String? = null,
        stop: AtomicBoolean? = null,
        file: File? = null,
    ) = synchronized(lock) {
        // No owner means nothing is uploading, so there is nothing to disconnect.
        val active = currentOwner ?: return@synchronized
        if ((activeId == null || activeId == active.activeId) &&
            (stop == null || stop == active.stop) &&
            (file == null || file == active.file)
        ) {
            active.connection?.disconnect()
        }
    }

    /**
     * Processes due records of file until stop is set, the owner is preempted, timeoutMs elapses
     * or nothing is due within 31 s. Returns false when the slot cannot be taken or the run was
     * preempted, otherwise true. Preemption goes one way only: a preemptable caller displaces an
     * active non-preemptable owner of the same file and waits for it; every other clash returns
     * false at once.
     */
    @Suppress("ThrowsCount", "TooGenericExceptionCaught")
    @JvmStatic
    fun run(
        file: File,
        stop: AtomicBoolean,
        timeoutMs: Long,
        preemptable: Boolean,
        progress: (JSONObject) -> Unit = {},
    ): Boolean {
        // Deadlines use elapsedRealtime so wall-clock changes cannot stretch or cut the run;
        // record timestamps such as nextAttemptAt use currentTimeMillis instead.
        val ownerDeadline = SystemClock.elapsedRealtime() + timeoutMs
        // Waiting for a displaced owner to let go is limited to 5 s, or less when timeoutMs is
        // shorter; e.g. timeoutMs 2000 gives a 2 s acquire window.
        val acquireDeadline = minOf(
            ownerDeadline,
            SystemClock.elapsedRealtime() + 5000,
        )
        var owner: Owner? = null
        // Each pass either claims the empty slot, gives up, or preempts and then polls every 25 ms
        // until the old owner's finally clears currentOwner.
        while (owner == null && !stop.get()) {
            synchronized(lock) {
                val active = currentOwner
                if (active == null) {
                    owner = Owner(file, stop, ownerDeadline, preemptable).also { currentOwner = it }
                } else if (!preemptable || active.preemptable || active.file != file) {
                    return false
                } else {
                    // The displaced owner sees the flag at its next precondition check;
                    // disconnecting makes a blocked read or write fail now instead of waiting on
                    // the network.
                    active.preempted.set(true)
                    active.connection?.disconnect()
                }
            }
            if (owner == null) {
                if (SystemClock.elapsedRealtime() >= acquireDeadline) return false
                Thread.sleep(25)
            }
        }
        // Reached with owner still null only when stop was set while waiting.
        val active = owner ?: return false
        try {
            // These conditions are checked here only between records; within a record
            // prepareRecord enforces the same ones.
            while (!stop.get() &&
                !active.preempted.get() &&
                SystemClock.elapsedRealtime() < ownerDeadline
            ) {
                val records = listActiveRecords(file)
                // Picks the first record whose nextAttemptAt (wall-clock ms) has passed; records
                // still in backoff are skipped, not reordered.
                val record = records.firstOrNull {
                    NativeUploadQueue.nextAttemptAt(it) <= System.currentTimeMillis()
                }
                // Nothing due: sleep at most 250 ms toward the nearest retry, at least 1 ms, and
                // no longer than the owner's remaining time. E.g. a retry 4 s away with 60 s left
                // sleeps 250 ms and rechecks; one 200 ms away sleeps 200 ms.
                if (record == null) {
                    val delaysMs = records.map {
                        NativeUploadQueue.nextAttemptAt(it) - System.currentTimeMillis()
                    }
                    val nextDelay = delaysMs.minOrNull()
                    // An empty list, or a nearest retry beyond 31 s, ends the run instead of
                    // holding the slot idle; without a server retry time the backoff set below is
                    // at most 30 s.
                    if (nextDelay == null || nextDelay > 31000L) break
                    Thread.sleep(
                        minOf(
                            250L,
                            minOf(
                                maxOf(1L, nextDelay),
                                maxOf(1L, ownerDeadline - SystemClock.elapsedRealtime()),
                            ),
                        ),
                    )
                    continue
                }
                val id = record.getString("id")
                // This epoch is the token for the attempt; any later change to the stored epoch,
                // such as the increment on cancel, makes every following check throw
                // UploadStopped.
                val epoch = record.optLong("epoch")
                var lease: NativeUploadTaskLease? = null
                try {
                    // Checking the record and taking the lease in one queue-lock hold means no
                    // other holder of that lock can change the record in between.
                    lease = synchronized(NativeUploadQueue.lock) {
                        prepareRecord(file, id, stop, active, ownerDeadline, epoch)
                        NativeUploadTaskLease.Companion.acquire(file, id)
                    }
                    // Lease held elsewhere: wait 25 ms and pick again; the finally still runs with
                    // a null lease.
                    if (lease == null) {
                        Thread.sleep(25)
                        continue
                    }
                    // Published only after the lease is held, so cancelMatching with this id
                    // cannot hit a record this owner has not claimed.
                    active.activeId = id
                    // First write of the attempt marks the record uploading and clears the
                    // previous error; it throws if the record went stale since it was picked.
                    val uploading = stageRecord(ownerDeadline, epoch, active, file, id, stop) {
                        it.put("state", "uploading").put("lastError", JSONObject.NULL)
                    }
                    progress(NativeUploadQueue.toPublicView(file, uploading))
                    // Called by uploadRecording after the server confirms chunks: uploaded is the
                    // full confirmed index set, loaded its byte count, and initialized is true
                    // only for the create response.
                    val commit: (LinkedHashSet<Int>, Long, Boolean) -> Unit =
                        { uploaded, loaded, initialized ->
                            val committed = stageRecord(
                                ownerDeadline,
                                epoch,
                                active,
                                file,
                                id,
                                stop,
                            ) {
                                // Indexes already stored; unreadable entries become -1, which
                                // matches no chunk index.
                                val previous = it.optJSONArray("uploadedChunks") ?: JSONArray()
                                val known = (0 until previous.length())
                                    .map { index -> previous.optInt(index, -1) }
                                    .toSet()
                                // Progress resets the attempt counter: any newly confirmed chunk,
                                // or the first confirmed creation, sets attempts to 0, so backoff
                                // after the next failure starts again at 1 s.
                                if (uploaded.isNotEmpty() &&
                                    uploaded.any { index -> index !in known }
                                ) {
                                    it.put("attempts", 0)
                                }
                                if (initialized && !it.optBoolean("initializationConfirmed")) {
                                    it.put("attempts", 0)
                                }
                                if (initialized) {
                                    it.put("initializationConfirmed", true)
                                }
                                // Stored sorted so the same set always serialises the same way;
                                // clearing nextAttemptAt and the server retry fields makes the
                                // record due at once if this attempt stops later.
                                it.put(
                                    "uploadedChunks",
                                    JSONArray(uploaded.sorted()),
                                ).put("loaded", loaded)
                                    .put("nextAttemptAt", 0)
                                    .put("serverRetryAt", 0)
                                    .remove("serverRetryCode")
                            }
                            progress(NativeUploadQueue.toPublicView(file, committed))
                        }
                    // Returns either the completion response or an object holding only a receipt;
                    // the precondition lambda is this attempt's staleness check, run before each
                    // network step and during streaming.
                    val response = uploadRecording(
                        file,
                        uploading,
                        active,
                        { prepareRecord(file, id, stop, active, ownerDeadline, epoch) },
                        {
                            progress(
                                NativeUploadQueue.toPublicView(file, it),
                            )
                        },
                        commit,
                    )
                    // Final write, still guarded by the epoch check: a receipt means the server
                    // already had the recording, so the record becomes duplicate; otherwise loaded
                    // is set to total.
                    val uploaded = stageRecord(
                        ownerDeadline,
                        epoch,
                        active,
                        file,
                        id,
                        stop,
                    ) {
                        if (response.has("receipt")) {
                            it.put("state", "duplicate")
                                .put("receipt", response.getJSONObject("receipt"))
                        } else {
                            it.put("state", "uploaded")
                                .put("response", response)
                                .put("loaded", it.getLong("total"))
                        }
                        it.put("lastError", JSONObject.NULL)
                            .put("nextAttemptAt", 0)
                            .put("attempts", 0)
                    }
                    // Pins are released only after the terminal state has been saved.
                    synchronized(NativeUploadQueue.lock) {
                        NativeUploadQueue.releasePins(file, uploaded)
                    }
                    progress(NativeUploadQueue.toPublicView(file, uploaded))
                } catch (error: UploadStopped) {
                    // The task is no longer current for this owner; skip it.
                } catch (error: Exception) {
                    // A failure is stored only if this owner still holds the record: same epoch,
                    // owner still current and not stopped, preempted or past its deadline, state
                    // still active and scope unchanged. Otherwise the record is left untouched and
                    // nothing is reported.
                    val failed = synchronized(NativeUploadQueue.lock) {
                        val current = NativeUploadQueue.loadRecord(file, id)
                        if (!stop.get() &&
                            !active.preempted.get() &&
                            SystemClock.elapsedRealtime() < ownerDeadline &&
                            current.optLong("epoch") == epoch &&
                            currentOwner == active &&
                            current.optString("state") in
                            listOf("queued", "uploading", "waiting_network") &&
                            NativeUploadQueue.isSameScope(
                                current,
                                NativeUploadQueue.readScope(file),
                            )
                        ) {
                            // Other errors become codes: IOException gives a retryable
                            // transfer_network_error; any other exception is final and uses its
                            // message as code only if it is 1 to 100 lowercase letters or
                            // underscores. E.g. require failing with "transfer_not_ready" stores
                            // transfer_not_ready; a message with spaces stores
                            // native_upload_invalid_state.
                            val failure = error as? UploadFailure ?: UploadFailure(
                                if (error is IOException) {
                                    "transfer_network_error"
                                } else {
                                    error.message?.takeIf { Regex("[a-z_]{1,100}").matches(it) }
                                        ?: "native_upload_invalid_state"
                                },
                                error is IOException,
                                null,
                            )
                            // A cancelled draft ends the record as cancelled and bumps its epoch,
                            // so any work still holding the previous epoch is rejected by
                            // prepareRecord.
                            if (failure.code == "recording_cancelled") {
                                current.put("state", "cancelled")
                                    .put("pauseReason", JSONObject.NULL)
                                    .put("lastError", failure.code)
                                    .put("nextAttemptAt", 0)
                                    .put(
                                        "epoch",
                                        current.optLong("epoch") + 1L,
                                    )
                            } else {
                                // attempts counts failures since the last progress, capped at 8;
                                // the eighth failure, or any non-retryable one, leaves the record
                                // blocked with nextAttemptAt 0.
                                val attempts = minOf(
                                    8,
                                    current.optInt("attempts") + 1,
                                )
                                val retry = failure.retryable &&
                                    attempts < 8
                                // A server retry time only ever moves later: a stored value beyond
                                // the new hint is kept.
                                failure.retryDelay?.let { serverTime ->
                                    current.put(
                                        "serverRetryAt",
                                        maxOf(
                                            current.optLong("serverRetryAt"),
                                            serverTime,
                                        ),
                                    ).put("serverRetryCode", failure.code)
                                }
                                current.put("attempts", attempts)
                                    .put("lastError", failure.code)
                                    .put("state", if (retry) "waiting_network" else "blocked")
                                current.put(
                                    "nextAttemptAt",
                                    if (retry) {
                                        val now = System.currentTimeMillis()
                                        // Exponential backoff capped at 30 s, plus a per-record jitter.
                                        val base = minOf(
                                            30_000L,
                                            1000L shl (attempts.coerceIn(1, 8) - 1),
                                        )
                                        // Example for attempts 3: base is 1000 shl 2 = 4000 ms and
                                        // the hash-derived jitter is 0 to 250 ms, so the retry
                                        // lands 4000 to 4250 ms from now, or at serverRetryAt if
                                        // that is later. From attempts 6 the base would be 32 s
                                        // and the delay stays at 30 s.
                                        maxOf(
                                            minOf(
                                                30_000L,
                                                ((attempts.toLong() xor id.hashCode().toLong()) and
                                                    0x7fffffffL) % 251 + base,
                                            ) + now,
                                            current.optLong("serverRetryAt"),
                                        )
                                    } else {
                                        0L
                                    },
                                )
                            }
                            // Saved under the queue lock; the public view is re-parsed from text
                            // so progress is called outside the lock with its own object.
                            NativeUploadQueue.saveRecord(file, current)
                            JSONObject(NativeUploadQueue.toPublicView(file, current).toString())
                        } else {
                            null
                        }
                    }
                    failed?.let { progress(it) }
                } finally {
                    // Runs for every picked record whatever the outcome: drops the connection and
                    // activeId so a later cancelMatching cannot hit the next record, and closes
                    // the lease if one was taken.
                    active.connection?.disconnect()
                    active.connection = null
                    active.activeId = null
                    lease?.close()
                    // A record found cancelled here, by this attempt or by another writer, has its
                    // pins released and is reported.
                    val cancelled = synchronized(NativeUploadQueue.lock) {
                        val current = NativeUploadQueue.loadRecord(file, id)
                        if (current.optString("state") == "cancelled") {
                            NativeUploadQueue.releasePins(file, current)
                            NativeUploadQueue.toPublicView(file, current)
                        } else {
                            null
                        }
                    }
                    cancelled?.let { progress(it) }
                }
            }
        } finally {
            // Frees the slot only while it still holds this owner; a waiting preemptor's loop then
            // claims it within 25 ms.
            synchronized(lock) {
                if (currentOwner == active) currentOwner = null
            }
        }
        // True for a normal end, including stop or deadline; false when another run preempted this
        // one.
        return !active.preempted.get()
    }

    /**
     * Loads the stored record and throws UploadStopped if this owner may no longer act on it, or
     * UploadFailure recording_cancelled if its source draft was cancelled. Java monitors are
     * reentrant, so stageRecord and request call it while already holding the queue lock.
     */
    @JvmStatic
    fun prepareRecord(
        file: File,
        id: String,
        stop: AtomicBoolean,
        owner: Owner,
        deadline: Long,
        epoch: Long,
    ): JSONObject = synchronized(NativeUploadQueue.lock) {
        val record = NativeUploadQueue.loadRecord(file, id)
        if (stop.get() ||
            owner.preempted.get() ||
            currentOwner != owner ||
            SystemClock.elapsedRealtime() >= deadline ||
            record.optLong("epoch") != epoch ||
            record.optString("state") !in listOf("queued", "uploading", "waiting_network") ||
            !NativeUploadQueue.isSameScope(record, NativeUploadQueue.readScope(file))
        ) {
            throw UploadStopped()
        }
        // Checked after the staleness test, so a stale owner exits through UploadStopped instead
        // of writing a cancelled state.
        if (record.has("sourceRecordingId") &&
            NativeRecordingDrafts.isCancelled(
                file,
                record.getString("sourceRecordingId"),
            )
        ) {
            throw UploadFailure("recording_cancelled", false, null)
        }
        record
    }

    /**
     * Applies mutate to a freshly loaded and checked record and saves it in one queue-lock hold,
     * so a stale owner's change is never saved. Returns the saved object.
     */
    @JvmStatic
    fun stageRecord(
        deadline: Long,
        epoch: Long,
        owner: Owner,
        file: File,
        id: String,
        stop: AtomicBoolean,
        mutate: (JSONObject) -> Unit,
    ): JSONObject = synchronized(NativeUploadQueue.lock) {
        val record = prepareRecord(file, id, stop, owner, deadline, epoch)
        mutate(record)
        NativeUploadQueue.saveRecord(file, record)
        record
    }

    /**
     * Runs the server protocol for one record: optional dedup lookup, create, PUT of each chunk
     * the server lacks, then complete. A failing require throws IllegalArgumentException whose
     * message run turns into the stored error code.
     */
    private fun uploadRecording(
        file: File,
        record: JSONObject,
        owner: Owner,
        precondition: () -> JSONObject,
        progress: (JSONObject) -> Unit,
        commitUploaded: (LinkedHashSet<Int>, Long, Boolean) -> Unit,
    ): JSONObject {
        val descriptor = record.getJSONObject("descriptor")
        val id = record.getString("id")
        // With a dedup token the server is asked first; the reply must use dedupVersion 1 and
        // carry a receipt key, which may be null.
        if (descriptor.has("dedupToken")) {
            val lookup = request(
                record,
                precondition,
                owner,
                progress,
                "POST",
                "/recording-dedup/lookup",
                JSONObject().put("dedupToken", descriptor.getString("dedupToken")),
                null,
            )
            require(lookup.optInt("dedupVersion") == 1 && lookup.has("receipt")) {
                "recording_dedup_unavailable"
            }
            // A receipt for another transfer id, or for this id in expired or deleted status,
            // counts as a duplicate and ends the upload; a receipt for this live id goes on to
            // create, whose uploadedChunks are then skipped.
            if (!lookup.isNull("receipt")) {
                val receipt = parseTransferResponse(lookup.getJSONObject("receipt"))
                if (receipt.getString("id") != id ||
                    receipt.getString("status") in listOf("expired", "deleted")
                ) {
                    return JSONObject().put("receipt", receipt)
                }
            }
        }
        // Create posts the descriptor to the destination itself (empty suffix); the reply lists
        // the chunks the server already holds.
        val created = request(
            record,
            precondition,
            owner,
            progress,
            "POST",
            "",
            descriptor,
            null,
        )
        // With a dedup token, create may still report a duplicate, in which case its receipt is
        // checked and returned instead of uploading.
        val isExisting = descriptor.has("dedupToken")
        if (isExisting) {
            require(created.optInt("dedupVersion") == 1) { "recording_dedup_unavailable" }
            if (created.optBoolean("duplicate")) {
                return JSONObject().put(
                    "receipt",
                    parseTransferResponse(created.getJSONObject("receipt")),
                )
            }
        }
        // Every server item must echo the descriptor's identity and sizing fields, and each
        // uploadedChunks entry must be an Int in 0 until chunkCount.
        val item = created.getJSONObject("item")
        checkMatchingFields(descriptor, item)
        val uploaded = LinkedHashSet<Int>()
        item.getJSONArray("uploadedChunks").let { array ->
            for (i in 0 until array.length()) {
                val index = array.get(i)
                require(index is Int && index in 0 until descriptor.getInt("chunkCount")) {
                    "invalid_transfer_response"
                }
                uploaded.add(index)
            }
        }
        // Sum of the byte sizes of confirmed chunks, each 8,388,608 bytes except the last. E.g.
        // total 20,000,000 with chunks 0, 1 and 2 gives 8,388,608 + 8,388,608 + 3,222,784 =
        // 20,000,000.
        fun committedBytes(): Long {
            var total = 0L
            uploaded.forEach {
                val expected = minOf(
                    8_388_608L,
                    record.getLong("total") - it * 8_388_608L,
                )
                total += expected
            }
            return total
        }
        // Reports the server's starting state once, with initialized true, even before any chunk
        // is sent.
        commitUploaded(uploaded, committedBytes(), true)
        val chunks = record.getJSONArray("chunks")
        for (i in 0 until chunks.length()) {
            // Rechecked before every chunk, so stop, preemption or cancel take effect between
            // chunks even when the remaining ones are all skipped.
            precondition()
            if (uploaded.contains(i)) continue
            val chunk = chunks.getJSONObject(i)
            val localFile = NativeMediaFiles.blobFile(file, chunk.getString("handle"))
            // The local blob is 32 bytes longer than the chunk's share of total, and its length
            // and sha256 must match the stored chunk entry before sending; e.g. the last chunk of
            // a 20,000,000-byte total must be 3,222,816 bytes.
            val expectedLength = minOf(
                8_388_608L,
                record.getLong("total") - i * 8_388_608L,
            ) + 32
            require(
                localFile.length() == expectedLength &&
                    NativeUploadQueue.hashFile(localFile) == chunk.getString("sha256"),
            ) { "transfer_local_chunk_missing" }
            val response = request(
                record,
                precondition,
                owner,
                progress,
                "PUT",
                "/$id/chunks/$i",
                null,
                localFile,
            )
            val part = response.getJSONObject("item")
            checkMatchingFields(descriptor, part)
            uploaded.add(i)
            // Each confirmed chunk is committed at once, so a later failure keeps earlier chunks
            // as uploaded.
            commitUploaded(uploaded, committedBytes(), false)
        }
        // Completion must return status ready and a positive serverTime, otherwise
        // transfer_not_ready.
        val completion = request(
            record,
            precondition,
            owner,
            progress,
            "POST",
            "/$id/complete",
            JSONObject(),
            null,
        )
        val item2 = completion.getJSONObject("item")
        checkMatchingFields(descriptor, item2)
        require(
            item2.getString("status") == "ready" &&
                completion.optLong("serverTime") > 0,
        ) { "transfer_not_ready" }
        return completion
    }

    /**
     * Compares string forms, so an Int and a Long with the same digits match; a key missing on
     * either side throws JSONException, which run stores as native_upload_invalid_state unless its
     * message is a bare code.
     */
    private fun checkMatchingFields(descriptor: JSONObject, item: JSONObject) {
        listOf(
            "id",
            "kind",
            "byteLength",
            "chunkSize",
            "chunkCount",
            "encryptedMetadata",
        ).forEach {
            require(item.get(it).toString() == descriptor.get(it).toString()) {
                "invalid_transfer_response"
            }
        }
    }

    /**
     * Sends one HTTP request for record and returns the parsed JSON body. The staleness check runs
     * before opening, before sending, per written buffer, before the status, per read buffer and
     * before parsing, so a stale owner loses at most one buffer of work.
     */
    @Suppress("CyclomaticComplexMethod")
    private fun request(
        record: JSONObject,
        precondition: () -> JSONObject,
        owner: Owner,
        progress: (JSONObject) -> Unit,
        method: String,
        suffix: String,
        body: JSONObject?,
        body2: File?,
    ): JSONObject {
        val url = URL(record.getString("destination") + suffix)
        // The check and publishing the connection share one queue-lock hold, so a connection is
        // never published for an owner that just went stale.
        val pinnedConnection = synchronized(NativeUploadQueue.lock) {
            precondition()
            val prepared = openConnection(url)
            synchronized(lock) {
                owner.connection = prepared
            }
            prepared
        }
        var success = false
        // Redirects are not followed, so the bearer token is sent only to the destination host.
        pinnedConnection.instanceFollowRedirects = false
        pinnedConnection.connectTimeout = 15_000
        pinnedConnection.readTimeout = 30_000
        pinnedConnection.requestMethod = method
        pinnedConnection.useCaches = false
        pinnedConnection.setRequestProperty(
            "Authorization",
            "Bearer ${record.getString("serverToken")}",
        )
        pinnedConnection.setRequestProperty("X-Light-Boat-Vault", record.getString("vaultId"))
        pinnedConnection.setRequestProperty("Cache-Control", "no-store")
        // Shared with the watchdog task: lastWriteAt advances on every write; responseWaitStart is
        // set before waiting for the status and again before reading the body.
        val lastWriteAt = AtomicLong(SystemClock.elapsedRealtime())
        val responseWaitStart = AtomicLong(0)
        val watchdogStop = NativeUploadRequestFence()
        // Disconnects when the owner stops, passes its deadline or stalls for 45 s.
        val watchdog = scheduler.scheduleAtFixedRate(
            UploadTimerTask(responseWaitStart, watchdogStop, owner, pinnedConnection, lastWriteAt),
            1,
            1,
            TimeUnit.SECONDS,
        )
        return try {
            precondition()
            // Bodies use fixed-length streaming, so the length is declared up front: the file's
            // length for a chunk or the UTF-8 byte count of the JSON.
            if (body2 != null || body != null) {
                pinnedConnection.doOutput = true
                pinnedConnection.setRequestProperty(
                    "Content-Type",
                    if (body2 != null) "application/octet-stream" else "application/json",
                )
                val payload = body?.toString()?.toByteArray(Charsets.UTF_8)
                pinnedConnection.setFixedLengthStreamingMode(
                    body2?.length() ?: payload!!.size.toLong(),
                )
                pinnedConnection.outputStream.use { output ->
                    if (body2 == null) {
                        output.write(payload!!)
                        lastWriteAt.set(SystemClock.elapsedRealtime())
                    } else {
                        FileInputStream(body2).use { input ->
                            val base = precondition().optLong("loaded")
                            // Streams the blob in 128 KiB reads; base is the loaded value of the
                            // record freshly read by precondition.
                            val buffer = ByteArray(128 * 1024)
                            var elapsedBytes = 0L
                            var lastProgress = 0L
                            while (true) {
                                precondition()
                                val amount = input.read(buffer)
                                if (amount < 0) break
                                output.write(buffer, 0, amount)
                                lastWriteAt.set(SystemClock.elapsedRealtime())
                                elapsedBytes += amount.toLong()
                                val now = System.currentTimeMillis()
                                if (now - lastProgress >= 250) {
                                    // Progress is recorded at most every 250 ms and the first 32
                                    // bytes of the blob are not counted. E.g. base 8,388,608 after
                                    // 131,072 written bytes records 8,388,608 + 131,040.
                                    NativeUploadQueue.recordProgress(
                                        record,
                                        base + (elapsedBytes - 32).coerceAtLeast(0),
                                    )
                                    // Reports the record as reloaded by precondition.
                                    progress(precondition())
                                    lastProgress = now
                                }
                            }
                        }
                    }
                }
            }
            precondition()
            responseWaitStart.set(SystemClock.elapsedRealtime())
            val code = pinnedConnection.responseCode
            // Non-2xx statuses become UploadFailure: 410 gives transfer_expired, others
            // transfer_http_<code>. Only 408, 429 and 5xx may retry, and for 429 and 503 the
            // Retry-After hint can forbid retry or supply a retry time. E.g. 503 with an allowed
            // hint is retryable with retryDelay set to hint.at; 404 is final.
            if (code !in 200..299) {
                val retryHint = if (code == 429 || code == 503) {
                    NativeUploadRetryPolicy.parseRetryHint(
                        System.currentTimeMillis(),
                        pinnedConnection.getHeaderField("Retry-After"),
                    )
                } else {
                    NativeUploadRetryPolicy.Hint(null, true)
                }
                throw UploadFailure(
                    if (code == 410) {
                        "transfer_expired"
                    } else {
                        "transfer_http_$code"
                    },
                    retryHint.retryAllowed &&
                        (code == 408 || code == 429 || code >= 500),
                    retryHint.at,
                )
            }
            val declaredLength = pinnedConnection.contentLengthLong
            // contentLengthLong is -1 when the length is unknown, which passes; the read loop
            // enforces the same 150,000-byte limit on the bytes actually received.
            if (declaredLength > 150_000L) {
                throw UploadFailure("transfer_response_too_large", false, null)
            }
            responseWaitStart.set(SystemClock.elapsedRealtime())
            val responseBytes = ByteArrayOutputStream()
            pinnedConnection.inputStream.use { input ->
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    precondition()
                    val amount = input.read(buffer)
                    if (amount < 0) break
                    if (responseBytes.size() + amount >
                        150_000
                    ) {
                        throw UploadFailure(
                            "transfer_response_too_large",
                            false,
                            null,
                        )
                    }
                    responseBytes.write(buffer, 0, amount)
                }
            }
            precondition()
            // Any parse failure, including a body that is not a JSON object, becomes a
            // non-retryable invalid_transfer_response.
            val parsed = try {
                JSONObject(responseBytes.toString("UTF-8"))
            } catch (error: Exception) {
                throw UploadFailure("invalid_transfer_response", false, null)
            }
            success = true
            parsed
        } finally {
            // Cleanup stops the watchdog without interrupting it, disconnects only when the
            // request did not finish, and clears owner.connection only if it still refers to this
            // connection.
            watchdogStop.runOnce {
                watchdog.cancel(false)
                synchronized(lock) {
                    if (!success) pinnedConnection.disconnect()
                    if (owner.connection == pinnedConnection) owner.connection = null
                }
            }
        }
    }

    /**
     * Checks a transfer receipt's status, processing status and note fields, then returns a copy
     * rebuilt from its text, so the caller does not share the object with the response.
     */
    fun parseTransferResponse(response: JSONObject): JSONObject {
        val transfer = response
        NativeMediaFiles.requireUuid(transfer.getString("id"))
        require(
            transfer.getString("status") in listOf("uploading", "ready", "deleted", "expired") &&
                transfer.getString("processingStatus") in
                listOf("pending", "processing", "failed", "completed") &&
                (
                    transfer.has("noteId") &&
                        (
                            transfer.isNull("noteId") ||
                                transfer.getString("noteId").length in 1..128
                            ) &&
                        transfer.get("noteDeleted") is Boolean
                    ),
        ) { "invalid_transfer_response" }
        return JSONObject(transfer.toString())
    }

    /**
     * Loopback hosts, IPv6 in bracketed or bare form included, are opened with Proxy.NO_PROXY so
     * no system proxy is used for them; all other hosts use the default proxy selection.
     */
    fun openConnection(url: URL): HttpURLConnection {
        val connection = (
            if (url.host.lowercase(Locale.ROOT) in listOf("localhost", "127.0.0.1", "[::1]", "::1")) {
                url.openConnection(Proxy.NO_PROXY)
            } else {
                url.openConnection()
            }
            ) as HttpURLConnection
        return connection
    }
}
