package ai.branefen.bellevo

import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

internal class DownloadTaskCallback(
    private val emitted: AtomicBoolean,
    private val notices: NativeDownloadNotices,
) : (JSONObject) -> Unit {
    /**
     * The task contents are ignored; any task marks the run as having emitted and refreshes the
     * notice.
     */
    override fun invoke(task: JSONObject) {
        emitted.set(true)
        notices.scheduleUpdate()
    }
}
