/*
 * Runs microphone recording as a foreground service. Requests arrive as ACTION_START,
 * ACTION_PAUSE, ACTION_RESUME or ACTION_STOP intents through onStartCommand, which replies through
 * an optional ResultReceiver; pauseRecording, resumeRecording, cancelRecording and finishRecording
 * can also be called directly on the static instance. The shared state is recorder, recordingState
 * (the JSON record), timeline (elapsed time), storeDir and the wake lock. saveCheckpoint writes
 * this state to the store at start, on each status change and every five seconds through
 * checkpointTask. Ending paths null recorder first, which stops the checkpoint loop, then persist
 * the final state and stop the service.
 */
package ai.branefen.bellevo

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.ResultReceiver

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import java.io.File
import java.io.RandomAccessFile
import java.util.Locale

import org.json.JSONObject

class NativeRecordingService : Service() {
    /**
     * Non-null exactly while capture is live; several methods use this field as their "is
     * recording" test.
     */
    private var recorder: MediaRecorder? = null
    private var storeDir: File? = null
    /**
     * Source of truth for the record; callers get copies through getRecordingSnapshot, never this
     * object.
     */
    private var recordingState: JSONObject? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private val timeline = RecordingTimeline()
    @JvmField val handler = Handler(Looper.getMainLooper())

    // Periodically persists the recording state while a recorder is active.
    private val checkpointTask = object : Runnable {
        override fun run() {
            if (recorder == null) return
            try {
                saveCheckpoint()
                updateNotification()
            } catch (error: Exception) {
                try {
                    finishRecording("interrupted", "本地保存失败：${error.message}")
                } catch (finishError: Exception) {
                    stopSelf()
                }
            }
            // finishRecording and cancelRecording null recorder, so after either of them the loop
            // does not reschedule itself.
            if (recorder != null) {
                handler.postDelayed(this, CHECKPOINT_MS)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        ensureNotificationChannel(this)
    }

    override fun onDestroy() {
        // The service is being torn down with capture still live, so the recording is finalized as
        // interrupted. Failures are swallowed so the cleanup below still runs.
        if (recorder != null) {
            try {
                finishRecording("interrupted", "系统结束了录音服务；已保留本地文件")
            } catch (error: Exception) {
            }
        }
        handler.removeCallbacks(checkpointTask)
        wakeLock?.takeIf { it.isHeld }?.release()
        instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Result code 0 carries the record JSON as a string. The string is null for an unknown
        // action or when finishRecording has no state. Code 1 carries an error message.
        val receiver =
            intent?.getParcelableExtra<ResultReceiver>("result")
        try {
            val result = when (intent?.action) {
                ACTION_START -> startRecording(
                    intent.getStringExtra("storePath") ?: error("native_store_unavailable"),
                    intent.getStringExtra("recordingId") ?: error("invalid_recording_id"),
                    intent.getStringExtra("shortcutRequestId")
                )

                ACTION_PAUSE -> pauseRecording()
                ACTION_RESUME -> resumeRecording()
                ACTION_STOP -> finishRecording("completed", null)
                else -> null
            }
            receiver?.send(
                0,
                Bundle().apply { putString("record", result?.toString()) }
            )
        } catch (error: Exception) {
            receiver?.send(
                1,
                Bundle().apply { putString("error", error.message ?: "recording_failed") }
            )
            // A failed request only stops the service when nothing is recording, so a rejected
            // duplicate start does not end an active session.
            if (recorder == null) stopSelf()
        }
        // The system will not recreate the service with a null intent after killing it. onDestroy
        // is the path that finalizes the file instead.
        return START_NOT_STICKY
    }

    private fun startRecording(
        storePath: String,
        recordingId: String,
        shortcutRequestId: String?
    ): JSONObject {
        // The shortcut is checked again before each irreversible step (checkpoint, foreground,
        // prepare, start). A request that stops being pending midway is rejected as early as
        // possible.
        validateShortcut(shortcutRequestId, this, recordingId)
        if (recorder != null) {
            // A second start while recording returns the current session's snapshot instead of
            // opening another recorder.
            return getRecordingSnapshot() ?: error("recording_state_unavailable")
        }
        if (
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            throw IllegalArgumentException("microphone_permission_required")
        }
        // Resolves symlinks and ".." so every later file path is built from the real directory.
        val canonicalStore = File(storePath).canonicalFile
        if (!canonicalStore.isDirectory) throw IllegalArgumentException("native_store_unavailable")
        storeDir = canonicalStore
        NativeMediaFiles.requireUuid(recordingId)
        if (NativeRecordingDrafts.isCancelled(storeDir!!, recordingId)) {
            throw IllegalStateException("recording_cancelled")
        }
        // Any existing record, blob or metadata file for this id rejects the start, so an earlier
        // recording is never overwritten.
        if (NativeMediaFiles.recordingJsonFile(storeDir!!, recordingId).exists()) {
            throw IllegalStateException("recording_id_already_exists")
        }
        if (
            NativeMediaFiles.blobFile(storeDir!!, recordingId).exists() ||
            NativeMediaFiles.jsonFile(storeDir!!, recordingId).exists()
        ) {
            throw IllegalStateException("recording_id_already_exists")
        }
        validateShortcut(shortcutRequestId, this, recordingId)
        val startedAt = NativeMediaFiles.currentTimestamp()
        // Resets the duration. Because startedAt stays null until capture begins, durationMs reads
        // 0 in the pre-start checkpoint.
        timeline.accumulatedMillis = 0
        timeline.startedAt = null
        recordingState = JSONObject()
            .put("recordingId", recordingId)
            .put("handle", recordingId)
            .put("name", "录音 ${startedAt.replace(':', '-')}.m4a")
            .put("mime", "audio/mp4")
            .put("status", "recording")
            .put("startedAt", startedAt)
            .put("endedAt", JSONObject.NULL)
            .put("durationMs", 0)
            .put("byteLength", 0)
            .put("error", JSONObject.NULL)
        // Persists the record before the recorder exists, so the store already lists the session
        // if the process dies during setup.
        saveCheckpoint()
        val notification = buildNotification()
        // From API 30 the foreground type must declare microphone use; older releases take no type
        // argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        try {
            validateShortcut(shortcutRequestId, this, recordingId)
            val activeRecorder =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this)
                else MediaRecorder()
            recorder = activeRecorder
            // Output format has to be set after the audio source and before the encoder and
            // encoder parameters, and prepare must precede start. The settings are mono AAC at 16
            // kHz and 32 kbit/s. Capture is capped just under 2,000,000,000 bytes, and
            // RecorderInfoListener receives the limit event.
            activeRecorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioChannels(1)
                setAudioSamplingRate(16_000)
                setAudioEncodingBitRate(32_000)
                setMaxFileSize(1_999_999_999L)
                setOutputFile(NativeMediaFiles.blobFile(storeDir!!, recordingId).absolutePath)
                setOnErrorListener(RecorderErrorListener(this@NativeRecordingService))
                setOnInfoListener(RecorderInfoListener(this@NativeRecordingService))
                validateShortcut(shortcutRequestId, this@NativeRecordingService, recordingId)
                prepare()
                validateShortcut(shortcutRequestId, this@NativeRecordingService, recordingId)
                start()
            }
            // The running segment is timed from after start(), so setup time is not counted in
            // durationMs.
            if (timeline.startedAt == null) timeline.startedAt = ElapsedRealtimeClock()
            // Not reference counted, so one release frees the lock however often resume
            // re-acquired it. The 86,400,000 ms timeout releases it after 24 hours even if nothing
            // else does.
            wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BelleVo:Recording")
                .apply { setReferenceCounted(false); acquire(MAX_RECORDING_MS) }
            // Second checkpoint, now with a non-zero byteLength source and a running timeline.
            saveCheckpoint()
            handler.postDelayed(checkpointTask, CHECKPOINT_MS)
            return getRecordingSnapshot()!!
        } catch (error: Exception) {
            // Marks the session interrupted and keeps any partial file. Rethrowing then makes
            // onStartCommand report code 1.
            finishRecording("interrupted", "无法开始录音：${error.message}")
            throw error
        }
    }

    fun pauseRecording(): JSONObject {
        val activeRecorder = recorder ?: throw IllegalStateException("no_active_recording")
        // Only a recording session pauses; calling this while already paused just returns the
        // snapshot.
        if (recordingState?.optString("status") == "recording") {
            activeRecorder.pause()
            timeline.pause()
            // The CPU lock is dropped while paused; resumeRecording re-acquires it with the same
            // 24-hour timeout.
            wakeLock?.takeIf { it.isHeld }?.release()
            recordingState!!.put("status", "paused")
            saveCheckpoint()
            updateNotification()
        }
        return getRecordingSnapshot()!!
    }

    fun resumeRecording(): JSONObject {
        val activeRecorder = recorder ?: throw IllegalStateException("no_active_recording")
        if (recordingState?.optString("status") == "paused") {
            activeRecorder.resume()
            // A new running segment starts only if timeline.startedAt is null.
            if (timeline.startedAt == null) timeline.startedAt = ElapsedRealtimeClock()
            wakeLock?.acquire(MAX_RECORDING_MS)
            recordingState!!.put("status", "recording")
            saveCheckpoint()
            updateNotification()
        }
        return getRecordingSnapshot()!!
    }

    fun cancelRecording(recordingId: String): JSONObject {
        // Only the session that is currently loaded can be cancelled; a stale or foreign id is
        // rejected.
        if (getRecordingId() != recordingId || storeDir == null) {
            throw IllegalArgumentException("recording_id_mismatch")
        }
        // The value returned to the caller comes from NativeRecordingDrafts.cancel, taken before
        // the recorder is torn down.
        val result = NativeRecordingDrafts.cancel(storeDir!!, recordingId)
        recordingState!!.put("status", "cancelled")
        timeline.pause()
        handler.removeCallbacks(checkpointTask)
        val activeRecorder = recorder
        recorder = null
        if (activeRecorder != null) {
            // Errors from stopping or releasing are ignored, because the recording is being
            // discarded anyway.
            try {
                activeRecorder.stop()
            } catch (error: Exception) {
            }
            try {
                activeRecorder.release()
            } catch (error: Exception) {
            }
        }
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        try {
            // The service leaves the foreground and stops even if finishCancellation throws; that
            // exception still reaches the caller.
            NativeRecordingDrafts.finishCancellation(storeDir!!, recordingId)
        } finally {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        return result
    }

    fun finishRecording(status: String, error: String?): JSONObject? {
        var finalStatus = status
        var finalError: Any = error ?: JSONObject.NULL
        val state = recordingState ?: return null
        val recordingId = state.getString("recordingId")
        // A cancellation marker in the store overrides any finish request, so the draft is
        // discarded rather than finalized.
        if (NativeRecordingDrafts.isCancelled(storeDir!!, recordingId)) {
            return cancelRecording(recordingId)
        }
        // Makes repeated finishes harmless. Once capture is over and a terminal status is stored,
        // a later STOP or onDestroy returns the same snapshot unchanged.
        if (
            recorder == null &&
            state.optString("status") in listOf("completed", "interrupted")
        ) {
            return getRecordingSnapshot()
        }
        timeline.pause()
        handler.removeCallbacks(checkpointTask)
        val activeRecorder = recorder
        recorder = null
        if (activeRecorder != null) {
            try {
                // If stop() throws, the MP4 container may not be finalized, so the status
                // downgrades to interrupted while the file is kept.
                activeRecorder.stop()
            } catch (stopError: Exception) {
                finalStatus = "interrupted"
                finalError = "录音尚未完整封装；原文件已保留，可导出检查"
            }
            try {
                activeRecorder.release()
            } catch (releaseError: Exception) {
            }
        }
        // Force the audio file to disk before the recording is reported as finished.
        try {
            // A missing or zero-length blob also means interrupted. A stop() error message that is
            // already set takes precedence over the empty-file message.
            val file = NativeMediaFiles.blobFile(storeDir!!, state.getString("handle"))
            if (!file.exists() || file.length() == 0L) {
                finalStatus = "interrupted"
                if (finalError == JSONObject.NULL) finalError = "录音没有产生可播放音频；恢复清单已保留"
            } else {
                // fsync on the blob's descriptor forces the written audio to storage before the
                // final record is saved.
                RandomAccessFile(file, "rw").use { it.fd.sync() }
            }
        } catch (error: Exception) {
            finalStatus = "interrupted"
            finalError = "音频写盘未确认完成；已保留文件供检查"
        }
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        // The status is changed before the checkpoint, so the saved record and metadata carry the
        // terminal status.
        recordingState?.put("status", finalStatus)
            ?.put("endedAt", NativeMediaFiles.currentTimestamp())
            ?.put("error", finalError)
        try {
            saveCheckpoint()
        } finally {
            // The service leaves the foreground and stops even if the final checkpoint throws.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        return getRecordingSnapshot()
    }

    private fun saveCheckpoint() {
        // Writes nothing before any session has started. Once the draft is cancelled, the throw
        // stops a checkpoint from recreating files for it.
        val snapshot = getRecordingSnapshot() ?: return
        if (NativeRecordingDrafts.isCancelled(storeDir!!, snapshot.getString("recordingId"))) {
            throw IllegalStateException("recording_cancelled")
        }
        // checkpointAt is added to the copy only, so recordingState never accumulates it.
        snapshot.put("checkpointAt", NativeMediaFiles.currentTimestamp())
        NativeMediaFiles.writeJsonAtomically(
            NativeMediaFiles.recordingJsonFile(storeDir!!, snapshot.getString("recordingId")),
            snapshot
        )
        // Two files are written, one keyed by recordingId and one keyed by handle. The final
        // metadata flag is true only for the terminal statuses completed and interrupted.
        NativeMediaFiles.writeJsonAtomically(
            NativeMediaFiles.jsonFile(storeDir!!, snapshot.getString("handle")),
            NativeMediaFiles.createMetadata(
                storeDir!!,
                snapshot.getString("handle"),
                snapshot.getString("name"),
                "audio/mp4",
                snapshot.getString("status") in listOf("completed", "interrupted")
            )
        )
    }

    private fun buildNotification(): Notification {
        val paused = recordingState?.optString("status") == "paused"
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Worked example: 125,000 ms gives 125000 / 60000 = 2 minutes and (125000 % 60000) / 1000
        // = 5 seconds, shown as "2:05".
        val durationMs = getRecordingSnapshot()?.optLong("durationMs") ?: 0L
        // A fixed US locale keeps the digits ASCII whatever the device locale is.
        val duration = String.format(
            LocaleHolder.US_LOCALE,
            "%d:%02d",
            durationMs / 60_000,
            (durationMs % 60_000) / 1000
        )
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(if (paused) "轻舟 · 录音已暂停" else "轻舟 · 正在录音")
            .setContentText("$duration · 音频保存在本机")
            .setContentIntent(openApp)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .addAction(
                0,
                if (paused) "继续" else "暂停",
                PendingIntent.getService(
                    this,
                    1,
                    Intent(this, NativeRecordingService::class.java)
                        .setAction(if (paused) ACTION_RESUME else ACTION_PAUSE),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .addAction(
                0,
                "结束，保存草稿",
                PendingIntent.getService(
                    this,
                    2,
                    Intent(this, NativeRecordingService::class.java).setAction(ACTION_STOP),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .build()
    }

    // Recording must stop when its notification can no longer be shown.
    private fun updateNotification() {
        val manager = getSystemService(NotificationManager::class.java)
        // Three independent blocks are checked: the runtime POST_NOTIFICATIONS permission from API
        // 33, a channel the user set to IMPORTANCE_NONE, and notifications disabled app-wide.
        val notificationPermissionDenied =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        val channelBlocked =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID)?.importance ==
            NotificationManager.IMPORTANCE_NONE
        if (
            notificationPermissionDenied ||
            channelBlocked ||
            !NotificationManagerCompat.from(this).areNotificationsEnabled()
        ) {
            try {
                finishRecording(
                    "interrupted",
                    "录音通知已关闭；为保护隐私已停止录音并保留文件"
                )
            } catch (error: Exception) {
                stopSelf()
            }
            return
        }
        manager.notify(NOTIFICATION_ID, buildNotification())
    }

    /**
     * Exposed to Java as getStatus. It returns a deep copy made by round-tripping through a
     * string, so the live fields added here never reach recordingState. Worked example:
     * accumulatedMillis 30,000 with a segment that started 5,000 ms ago gives durationMs 35,000; a
     * negative clock difference counts as 0.
     */
    @JvmName("getStatus") fun getRecordingSnapshot(): JSONObject? {
        val state = recordingState ?: return null
        return JSONObject(state.toString())
            .put(
                "durationMs",
                timeline.accumulatedMillis +
                    (timeline.startedAt?.let { (ElapsedRealtimeClock() - it).coerceAtLeast(0L) } ?: 0L)
            )
            .put(
                "byteLength",
                storeDir?.let {
                    // The current on-disk size of the blob, read fresh on each call.
                    NativeMediaFiles.blobFile(it, state.getString("recordingId")).length()
                } ?: 0L
            )
            .put(
                "capturePending",
                storeDir?.let {
                    NativeRecordingDrafts.countCaptures(it, state.getString("recordingId"))
                } ?: 0
            )
    }

    fun getRecordingId(): String? = recordingState?.optString("recordingId")

    /**
     * Holds the Locale.US constant used when formatting the notification duration.
     */
    private object LocaleHolder {
        val US_LOCALE: Locale = Locale.US
    }

    companion object {
        const val ACTION_START = "ai.branefen.bellevo.recording.START"
        const val ACTION_PAUSE = "ai.branefen.bellevo.recording.PAUSE"
        const val ACTION_RESUME = "ai.branefen.bellevo.recording.RESUME"
        const val ACTION_STOP = "ai.branefen.bellevo.recording.STOP"
        private const val NOTIFICATION_CHANNEL_ID = "light_boat_recording"
        private const val NOTIFICATION_ID = 4101
        private const val CHECKPOINT_MS = 5000L
        private const val MAX_RECORDING_MS = 86_400_000L

        /**
         * Set in onCreate and cleared in onDestroy. It is volatile so other threads see the
         * current service or null.
         */
        @Volatile
        @JvmField var instance: NativeRecordingService? = null

        /**
         * Low importance, no sound and no badge, so the ongoing notification stays silent across
         * frequent updates.
         */
        fun ensureNotificationChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.getSystemService(NotificationManager::class.java)
                    .createNotificationChannel(
                        NotificationChannel(
                            NOTIFICATION_CHANNEL_ID,
                            "轻舟录音",
                            NotificationManager.IMPORTANCE_LOW
                        ).apply {
                            description = "公开的长录音状态通知"
                            setShowBadge(false)
                            setSound(null, null)
                        }
                    )
            }
        }

        // Rejects a start request whose shortcut is no longer pending.
        private fun validateShortcut(
            shortcutRequestId: String?,
            service: NativeRecordingService,
            recordingId: String
        ) {
            // A start without a shortcut id always passes. Otherwise NativeRecordingShortcuts must
            // still report this id and recordingId as a pending start.
            if (
                shortcutRequestId != null &&
                !NativeRecordingShortcuts.INSTANCE.isPendingStart(service, shortcutRequestId, recordingId)
            ) {
                throw IllegalArgumentException("recording_shortcut_expired")
            }
        }
    }
}
