/*
 * Runs uploads in a foreground service: each start posts the foreground notification, and only the
 * first start takes a partial wake lock and launches the upload thread. The stopRequested flag is
 * shared with that thread and with NativeUploadRunner.cancelMatching, and is set on timeout or
 * destruction. The wake lock is kept in a field so the thread and onDestroy can both release it.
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

class NativeUploadService : Service() {
    @JvmField val stopRequested = AtomicBoolean(false)
    val started = AtomicBoolean(false)
    var wakeLock: PowerManager.WakeLock? = null

    /**
     * Synchronized so two callers cannot both find the lock held; the field is cleared even when
     * release throws.
     */
    @Synchronized
    fun releaseWakeLock() {
        try {
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (e: RuntimeException) {
        }
        wakeLock = null
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NativeUploadScheduler.createChannel(this)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(
                    this,
                    6040,
                    NativeUploadScheduler.buildNotification(this, null, false),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                )
            } else {
                startForeground(
                    6040,
                    NativeUploadScheduler.buildNotification(this, null, false)
                )
            }
        } catch (e: Exception) {
            // If promotion to the foreground fails, no wake lock is taken and no upload thread
            // starts.
            stopSelf()
            return START_NOT_STICKY
        }

        // Later starts still refresh the notification above but return here, so each service
        // instance runs at most one upload thread.
        if (!started.compareAndSet(false, true)) return START_NOT_STICKY

        val pm = getSystemService(POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bellevo:upload")
        // The timeout is 30 × 60 × 1000 = 1,800,000 ms, so the lock lapses after 30 minutes if it
        // is never released.
        wl.acquire(30 * 60 * 1000L)
        wakeLock = wl

        // The thread runs the queue, then schedules a follow-up job, releases the wake lock and
        // stops the service (UploadServiceTask kind 0).
        Thread(UploadServiceTask(0, this), "bellevo-upload").start()

        return START_NOT_STICKY
    }

    /**
     * The flag is set before cancelMatching is called, and foreground state and the notification
     * are dropped before stopSelf.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopRequested.set(true)
        NativeUploadRunner.cancelMatching(stop = stopRequested)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        stopRequested.set(true)
        NativeUploadRunner.cancelMatching(stop = stopRequested)
        releaseWakeLock()
        super.onDestroy()
    }
}
