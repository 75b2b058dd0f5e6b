/*
 * Each static method wraps a single platform call. One creates a shortcut builder with a fixed id,
 * and two set fixed labels and return the same builder so calls can be chained. One adds dynamic
 * shortcuts, and one sets editor MIME types.
 */
package ai.branefen.bellevo;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.inputmethod.EditorInfo;

import java.util.List;

/**
 * Shortcut and editor API calls for the quick-recording launcher shortcut.
 */
public abstract class ShortcutHelper {
  public static ShortcutInfo.Builder createQuickRecordingBuilder(MainActivity activity) {
    // The id is constant, so every builder made here describes the same shortcut, and adding it
    // again updates that entry rather than duplicating it.
    return new ShortcutInfo.Builder(activity, "bellevo-quick-recording");
  }

  public static ShortcutInfo.Builder withShortLabel(ShortcutInfo.Builder builder) {
    return builder.setShortLabel("快捷录音");
  }

  /**
   * Does nothing and returns immediately.
   */
  public static void placeholder() {}

  public static void pushDynamicShortcuts(ShortcutManager manager, List<ShortcutInfo> shortcut) {
    manager.addDynamicShortcuts(shortcut);
  }

  public static void setContentMimeTypes(EditorInfo editor, String[] mimeTypes) {
    // Assigns the caller's array reference itself, so later changes to that array are visible
    // through the editor.
    editor.contentMimeTypes = mimeTypes;
  }

  public static ShortcutInfo.Builder withLongLabel(ShortcutInfo.Builder builder) {
    return builder.setLongLabel("开始或结束轻舟录音");
  }
}
