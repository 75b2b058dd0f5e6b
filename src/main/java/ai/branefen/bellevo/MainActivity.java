package ai.branefen.bellevo;

import a.D_2;
import a.E_2;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.service.quicksettings.TileService;
import android.view.View;

import f2.h4;
import f2.m3_2;

import r3.l_2;

public final class MainActivity extends TauriActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Edge-to-edge styling of the status and navigation bars.
    l_2 detectDarkMode = D_2.V;
    E_2 lightColors = new E_2(Color.TRANSPARENT, 0, detectDarkMode);
    E_2 darkColors = new E_2(a.n_2.a, a.n_2.b, detectDarkMode);
    View decorView = getWindow().getDecorView();
    boolean isDarkStatusBar = (Boolean) detectDarkMode.d(decorView.getResources());
    boolean isDarkNavBar = (Boolean) detectDarkMode.d(decorView.getResources());
    m3_2 windowStyler;
    // Checks the newest API level first, so each device gets the styler for the highest level it
    // meets.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      windowStyler = new a.s_2();
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      windowStyler = new a.r_2();
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      windowStyler = new a.q_2();
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      windowStyler = new a.p_2();
    } else {
      windowStyler = new a.o_2();
    }
    windowStyler.b(lightColors, darkColors, getWindow(), decorView, isDarkStatusBar, isDarkNavBar);
    windowStyler.a(getWindow());

    // The toggle intent is handled only on a fresh launch. A recreated activity does not act on
    // its starting intent again.
    if (savedInstanceState == null) {
      NativeRecordingShortcuts.INSTANCE.handleToggleIntent(this, getIntent());
    }
    NativeRecordingShortcuts shortcuts = NativeRecordingShortcuts.INSTANCE;
    // Drop the recording shortcut capability from the delivered intent.
    Intent intent = getIntent();
    if (intent != null) {
      try {
        // Removed before super.onCreate, so the base activity never sees the capability extra.
        // Failures while removing it are ignored.
        intent.removeExtra("ai.branefen.bellevo.recordingShortcutCapability");
      } catch (Exception ignored) {
      }
    }
    super.onCreate(savedInstanceState);
    // Publish the recording shortcut and refresh the quick settings tile.
    synchronized (shortcuts) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
        try {
          Intent shortcutIntent = shortcuts.recordingShortcutIntent(this);
          if (shortcutIntent != null) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            if (shortcutManager != null) {
              ShortcutApi.ensureShortcutApi();
              ShortcutInfo info = ShortcutApi.applyLongLabel(ShortcutApi.applyShortLabel(ShortcutApi.newBuilder(this)))
                  .setActivity(new ComponentName(this, MainActivity.class))
                  .setIcon(Icon.createWithResource(this, 2131165359)).setIntent(shortcutIntent).build();
              ShortcutApi.publishShortcuts(shortcutManager, h4.a(info));
              TileService.requestListeningState(this, new ComponentName(this, RecordingTileService.class));
            }
          }
        } catch (Exception ignored) {
        }
      }
    }
    // By this point the intent has already had the capability extra removed.
    NativeMediaInbox.enqueue(this, getIntent());
  }

  @Override
  public void onNewIntent(Intent intent) {
    // The toggle is handled while the capability extra is still present. The extra is then removed
    // before the base class or setIntent see the intent.
    NativeRecordingShortcuts.INSTANCE.handleToggleIntent(this, intent);
    try {
      intent.removeExtra("ai.branefen.bellevo.recordingShortcutCapability");
    } catch (Exception ignored) {
    }
    super.onNewIntent(intent);
    // Later getIntent calls return this intent instead of the launch intent.
    setIntent(intent);
    NativeMediaInbox.enqueue(this, intent);
  }
}
