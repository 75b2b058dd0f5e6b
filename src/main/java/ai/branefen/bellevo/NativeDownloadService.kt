/*
 * Runs native downloads as a data-sync foreground service under notification id 6042, starting a
 * single worker thread that holds a partial wake lock. The worker is handed this service, so it
 * can read the cancelled flag and the notices and wake lock fields. The cancelled flag is also set
 * by DownloadNoticeRefresh when notification permission is lost. onDestroy and onTimeout both set
 * cancelled, close any notices and cancel stale lanes with cancelled as the stop signal. Only
 * onDestroy releases the wake lock, while onTimeout removes the notification and stops the
 * service.
 */
package ai.branefen.bellevo

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.ServiceCompat

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Foreground service that runs native downloads on a background thread
 * while holding a partial wake lock.
 */
class NativeDownloadService : Service() {
    /**
     * Set only after the lock is acquired and cleared by releaseWakeLock; null means nothing to
     * release.
     */
    @JvmField
    var wakeLock: PowerManager.WakeLock? = null

    /**
     * Set by onDestroy, onTimeout and DownloadNoticeRefresh; nothing shown here clears it.
     */
    @JvmField
    val cancelled = AtomicBoolean(false)

    @JvmField
    val started = AtomicBoolean(false)

    /**
     * Taken with getAndSet(null) so that whichever of onTimeout or onDestroy runs first closes it,
     * and the second sees null.
     */
    @JvmField
    val notices = AtomicReference<NativeDownloadNotices?>(null)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NativeDownloadScheduler.ensureChannel(this)
        // The service is promoted to foreground on every start command, even repeated ones. If
        // promotion throws, the service stops itself and never starts a worker.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(this, 6042, NativeDownloadScheduler.buildNotification(this, false), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                @Suppress("DEPRECATION")
                startForeground(6042, NativeDownloadScheduler.buildNotification(this, false))
            }
        } catch (e: Exception) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A second start command keeps the foreground notification fresh but returns here, so only
        // one worker thread exists per instance.
        if (!started.compareAndSet(false, true)) return START_NOT_STICKY
        val wakeLock =
            (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "bellevo:download",
            )
        // The lock expires on its own after 30 minutes (30 * 60 * 1000 ms) even if no release call
        // happens.
        @Suppress("WakelockTimeout")
        wakeLock.acquire(30 * 60 * 1000L)
        this.wakeLock = wakeLock
        Thread(UploadRunnable(0, this), "bellevo-download").start()
        return START_NOT_STICKY
    }

    /**
     * Synchronized so the held check and release are not interleaved by two callers. A
     * RuntimeException from release is swallowed and the field is still cleared.
     */
    @Synchronized
    fun releaseWakeLock() {
        try {
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (e: RuntimeException) {
        }
        wakeLock = null
    }

    override fun onDestroy() {
        cancelled.set(true)
        notices.getAndSet(null)?.close()
        NativeDownloadRunner.cancelStaleLanes(NativeUploadQueue.storeDir(this), targetStop = cancelled)
        releaseWakeLock()
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    override fun onTimeout(startId: Int, fgsType: Int) {
        cancelled.set(true)
        notices.getAndSet(null)?.close()
        NativeDownloadRunner.cancelStaleLanes(NativeUploadQueue.storeDir(this), targetStop = cancelled)
        // onTimeout removes the notification itself before stopping, rather than leaving that to
        // onDestroy.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
}
