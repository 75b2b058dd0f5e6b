/*
 * Reposts the foreground download notification while the service is running; once notification
 * permission is gone it instead marks the service cancelled and hands control to the scheduler's
 * blocking path.
 */
package ai.branefen.bellevo

import android.app.NotificationManager

internal class DownloadNoticeRefresh(private val service: NativeDownloadService) : () -> Unit {
    override fun invoke() {
        if (service.cancelled.get()) return
        if (!NativeDownloadScheduler.canPostNotifications(service)) {
            service.cancelled.set(true)
            NativeDownloadScheduler.blockForNotifications(service)
        } else {
            service.getSystemService(NotificationManager::class.java)
                .notify(6042, NativeDownloadScheduler.buildNotification(service, false))
        }
    }
}
