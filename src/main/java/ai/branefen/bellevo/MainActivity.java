/*
 * Sets up the main activity. It styles the system bars edge to edge and acts on a recording toggle
 * carried by the launch intent. It strips a shortcut capability extra before the base class sees
 * the intent, publishes a quick recording dynamic shortcut and asks the recording tile to refresh.
 * Last, it queues the intent for the media inbox. onNewIntent repeats the toggle, strip and
 * enqueue steps for intents delivered to a running activity.
 */
package ai.branefen.bellevo;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.service.quicksettings.TileService;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;

import java.util.Collections;

public final class MainActivity extends TauriActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Edge-to-edge styling of the status and navigation bars.
    // Both styles use the default dark-mode check of SystemBarStyle.auto (the night bit of uiMode);
    // EdgeToEdge picks the styler for the highest API level the device meets.
    SystemBarStyle statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT);
    SystemBarStyle navigationBarStyle = SystemBarStyle.auto(EdgeToEdge.getDefaultLightScrim(), EdgeToEdge.getDefaultDarkScrim());
    EdgeToEdge.enable(this, statusBarStyle, navigationBarStyle);

    // A non-null bundle means the activity is being recreated from saved state, so the toggle is
    // only handled on a fresh creation and is not run twice for the same launch intent.
    if (savedInstanceState == null) {
      NativeRecordingShortcuts.INSTANCE.handleToggleIntent(this, getIntent());
    }
    NativeRecordingShortcuts shortcuts = NativeRecordingShortcuts.INSTANCE;
    // Drop the recording shortcut capability from the delivered intent.
    Intent intent = getIntent();
    if (intent != null) {
      try {
        // The toggle has already read the intent by this point; removal happens before
        // super.onCreate, and any failure is ignored.
        intent.removeExtra("ai.branefen.bellevo.recordingShortcutCapability");
      } catch (Exception ignored) {
      }
    }
    super.onCreate(savedInstanceState);
    // Publish the recording shortcut and refresh the quick settings tile.
    synchronized (shortcuts) {
      // Dynamic shortcuts through ShortcutManager need API 25, and any exception below is
      // swallowed so publishing cannot break startup.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
        try {
          Intent shortcutIntent = shortcuts.createToggleIntent(this);
          // Without a toggle intent or a ShortcutManager, nothing is published and the tile is not
          // refreshed.
          if (shortcutIntent != null) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            if (shortcutManager != null) {
              ShortcutHelper.placeholder();
              ShortcutInfo info = ShortcutHelper.withLongLabel(ShortcutHelper.withShortLabel(ShortcutHelper.createQuickRecordingBuilder(this)))
                  .setActivity(new ComponentName(this, MainActivity.class))
                  .setIcon(Icon.createWithResource(this, R.drawable.ic_quick_recording)).setIntent(shortcutIntent).build();
              ShortcutHelper.pushDynamicShortcuts(shortcutManager, Collections.singletonList(info));
              TileService.requestListeningState(this, new ComponentName(this, RecordingTileService.class));
            }
          }
        } catch (Exception ignored) {
        }
      }
    }
    NativeMediaInbox.enqueue(this, getIntent());
  }

  @Override
  public void onNewIntent(Intent intent) {
    NativeRecordingShortcuts.INSTANCE.handleToggleIntent(this, intent);
    try {
      intent.removeExtra("ai.branefen.bellevo.recordingShortcutCapability");
    } catch (Exception ignored) {
    }
    super.onNewIntent(intent);
    // Replaces the stored intent so later getIntent calls return this one.
    setIntent(intent);
    NativeMediaInbox.enqueue(this, intent);
  }
}
