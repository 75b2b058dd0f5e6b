package ai.branefen.bellevo

import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

internal class DownloadTaskCallback(
    private val cancelled: AtomicBoolean,
    private val notices: NativeDownloadNotices,
) : (JSONObject) -> Unit {
    /**
     * The task contents are ignored; any task cancels the download and refreshes the notice.
     */
    override fun invoke(task: JSONObject) {
        cancelled.set(true)
        notices.scheduleUpdate()
    }
}
