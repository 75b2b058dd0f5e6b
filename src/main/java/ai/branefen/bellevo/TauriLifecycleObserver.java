/*
 * Observes pause, resume and stop events of a lifecycle owner and, for each, walks the values of
 * the static PluginManager.plugins map, reading every handle's plugin. An empty map makes each
 * callback a no-op, and the owner passed in is not used.
 */
package ai.branefen.bellevo;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

public final class TauriLifecycleObserver implements DefaultLifecycleObserver {

  @Override
  public final void onPause(LifecycleOwner owner) {
    for (PluginHandle pluginHandle : PluginManager.plugins.values()) {
      Plugin plugin = pluginHandle.plugin;
    }
  }

  @Override
  public final void onResume(LifecycleOwner owner) {
    for (PluginHandle pluginHandle : PluginManager.plugins.values()) {
      Plugin plugin = pluginHandle.plugin;
    }
  }

  @Override
  public final void onStop(LifecycleOwner owner) {
    for (PluginHandle pluginHandle : PluginManager.plugins.values()) {
      Plugin plugin = pluginHandle.plugin;
    }
  }
}
