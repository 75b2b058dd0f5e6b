/*
 * A Quick Settings tile that starts or stops a recording. Whenever the tile starts listening, it
 * reads the status of the running NativeRecordingService. "recording" or "paused" shows the active
 * stop appearance, and anything else shows the inactive start appearance. A click runs an
 * IndexedTask, after the user unlocks the device if it is locked.
 */
package ai.branefen.bellevo;

import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import java.util.Collection;

import kotlin.collections.SetsKt;

import org.json.JSONObject;

public final class RecordingTileService extends TileService {
    public static final int DEFAULT_STATE;

    static {
        DEFAULT_STATE = 0;
    }

    @Override
    public final void onClick() {
        super.onClick();
        IndexedTask task = new IndexedTask(4, this);
        // unlockAndRun asks the user to unlock first and runs the task only after unlocking.
        if (isLocked()) {
            unlockAndRun(task);
        } else {
            task.run();
        }
    }

    @Override
    public final void onStartListening() {
        super.onStartListening();
        try {
            Collection statuses = SetsKt.setOf(new String[]{"recording", "paused"});
            NativeRecordingService nativeRecordingService = NativeRecordingService.instance;
            JSONObject recordingSnapshot;
            String optString;
            // A missing service instance or status gives null, which the tile shows as inactive.
            if (nativeRecordingService != null && (recordingSnapshot = nativeRecordingService.getStatus()) != null) {
                optString = recordingSnapshot.optString("status");
            } else {
                optString = null;
            }
            boolean contains = statuses.contains(optString);
            Tile qsTile = getQsTile();
            // The tile can be null outside listening, in which case there is nothing to update.
            if (qsTile == null) {
                return;
            }
            qsTile.setState(contains ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            qsTile.setLabel(contains ? "停止录音" : "快捷录音");
            qsTile.setIcon(Icon.createWithResource(this, contains ? R.drawable.ic_recording : R.drawable.ic_quick_recording));
            qsTile.setContentDescription(contains ? "返回轻舟并结束当前录音" : "打开轻舟并开始录音");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Subtitles exist only from API 29, where any earlier subtitle is cleared.
                qsTile.setSubtitle(null);
            }
            qsTile.updateTile();
        } catch (Exception unused) {
            // Tile updates are best effort.
        }
    }
}
