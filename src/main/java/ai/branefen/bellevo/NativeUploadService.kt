package ai.branefen.bellevo

import foreground.ForegroundStarter

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

class NativeUploadService : Service() {
    val stopRequested = AtomicBoolean(false)
    val started = AtomicBoolean(false)
    var wakeLock: PowerManager.WakeLock? = null

    /**
     * Called from both the upload thread and onDestroy, so access is synchronized.
     */
    @Synchronized
    fun releaseWakeLock() {
        try {
            // A timed lock can expire between isHeld and release, making release throw; that is
            // ignored.
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (e: RuntimeException) {
        }
        wakeLock = null
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NativeUploadScheduler.createChannel(this)
        // Runs on every start, repeats included; on failure the service stops without uploading.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundStarter.start(this, NativeUploadScheduler.buildNotification(this))
            } else {
                startForeground(
                    6040,
                    NativeUploadScheduler.buildNotification(this)
                )
            }
        } catch (e: Exception) {
            stopSelf()
            return START_NOT_STICKY
        }

        // Only the first start launches an upload; started is never reset.
        if (!started.compareAndSet(false, true)) return START_NOT_STICKY

        val pm = getSystemService(POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bellevo:upload")
        // 30 * 60 * 1000 = 1,800,000 ms: the lock lapses after 30 minutes if never released.
        wl.acquire(30 * 60 * 1000L)
        wakeLock = wl

        Thread({
            // Latest task reported by the runner
            var lastTask: JSONObject? = null
            try {
                NativeUploadRunner.runUpload(
                    context = this,
                    stopRequested = stopRequested,
                ) { task ->
                    lastTask = task
                    if (!stopRequested.get()) {
                        // Without notification permission, the run stops and is left to a
                        // scheduled job.
                        if (!NativeUploadScheduler.canPostNotifications(this)) {
                            stopRequested.set(true)
                            NativeUploadScheduler.scheduleUploadJob(this)
                        } else {
                            // Same id 6040 as the foreground notification, so this replaces it.
                            getSystemService(NotificationManager::class.java).notify(
                                6040,
                                NativeUploadScheduler.buildNotification(this, task)
                            )
                        }
                    }
                }
            } finally {
                releaseWakeLock()
            }
        }, "bellevo-upload").start()

        return START_NOT_STICKY
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        stopRequested.set(true)
        NativeUploadRunner.cancelActiveUpload(stopRequested = stopRequested)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        stopRequested.set(true)
        NativeUploadRunner.cancelActiveUpload(stopRequested = stopRequested)
        releaseWakeLock()
        super.onDestroy()
    }
}
