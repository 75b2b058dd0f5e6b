// Replacement of the framework's Android plugin library, which no registry here serves: a small
// working version with the members this app uses.
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;

import app.tauri.annotation.Permission;
import app.tauri.annotation.TauriPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Base of a plugin: its commands are its public {@code @Command} methods. */
public abstract class Plugin {
  final Activity activity;

  public Plugin(Activity activity) {
    this.activity = activity;
  }

  /**
   * Launches the intent through the activity-result launcher that the app's activity registered; the
   * result arrives at this plugin's {@code @ActivityCallback} method {@code callbackName(Invoke,
   * ActivityResult)}.
   */
  public void startActivityForResult(Invoke invoke, Intent intent, String callbackName) {
    PluginManager.instance.startActivityForResult(this, invoke, intent, callbackName);
  }

  /**
   * Asks Android for the permissions that {@code @TauriPlugin(permissions = ...)} gives these
   * aliases, then calls this plugin's {@code @PermissionCallback} method {@code callbackName(Invoke)}.
   */
  public void requestPermissionForAliases(String[] aliases, Invoke invoke, String callbackName) {
    List<String> permissions = new ArrayList<>();
    TauriPlugin plugin = getClass().getAnnotation(TauriPlugin.class);
    if (plugin != null) {
      for (String alias : aliases) {
        for (Permission permission : plugin.permissions()) {
          if (permission.alias().equals(alias)) {
            permissions.addAll(Arrays.asList(permission.strings()));
          }
        }
      }
    }
    PluginManager.instance.requestPermissions(this, permissions.toArray(new String[0]), invoke, callbackName);
  }
}
