package ai.branefen.bellevo;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

/**
 * Small tasks selected by kind. Kind 4 is the quick-settings tile's click: it opens MainActivity
 * with the recording toggle intent and collapses the panel. From Android 14 on a tile may start an
 * activity only through a PendingIntent.
 */
public final class IndexedTask implements Runnable {
  public final int kind;
  public final Object owner;

  public IndexedTask(int kind, Object owner) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public void run() {
    switch (kind) {
      case 4: {
        RecordingTileService service = (RecordingTileService) owner;
        // No intent means the capability could not be stored, so nothing is opened.
        Intent intent = NativeRecordingShortcuts.INSTANCE.createToggleIntent(service);
        if (intent == null) {
          return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
          service.startActivityAndCollapse(PendingIntent.getActivity(
              service, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
          service.startActivityAndCollapse(intent);
        }
        return;
      }
      default:
        return;
    }
  }
}
