// Replacement of the framework's Android plugin library, which no registry here serves: a small
// working version with the members this app uses.
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared plugin manager: the loaded plugins by name, the activity that set it up and the
 * activity-result launchers it registered. Runs commands by name and routes activity results and
 * permission answers back to the plugin that asked for them.
 */
public final class PluginManager {
  /** The one manager that every activity shares. */
  public static final PluginManager instance = new PluginManager();

  /** The activity that set the manager up, or null before that. */
  public Activity activity;

  /** The loaded plugins by name. */
  public static final Map<String, PluginHandle> plugins = new ConcurrentHashMap<>();

  /** The StartActivityForResult launcher that the app's activity registers. */
  public ActivityResultLauncher<Intent> activityResultLauncher;

  /** The StartIntentSenderForResult launcher that the app's activity registers. */
  public ActivityResultLauncher<IntentSenderRequest> intentSenderLauncher;

  private final AtomicInteger permissionKeys = new AtomicInteger();
  private volatile Pending pendingResult;
  private volatile Pending pendingPermissions;
  private volatile ActivityResultLauncher<String[]> permissionLauncher;

  public void load(String name, Plugin plugin) {
    plugins.put(name, new PluginHandle(plugin));
  }

  /** Runs the plugin's command that the invoke names; its answer goes to the invoke's listener. */
  public void runCommand(String pluginName, Invoke invoke) {
    PluginHandle handle = plugins.get(pluginName);
    if (handle == null) {
      invoke.reject("Plugin " + pluginName + " not initialized");
      return;
    }
    handle.invoke(invoke);
  }

  void startActivityForResult(Plugin plugin, Invoke invoke, Intent intent, String callbackName) {
    if (activityResultLauncher == null) {
      throw new IllegalStateException("No activity has registered the activity-result launcher");
    }
    Pending pending = new Pending(plugin, invoke, callbackName);
    pendingResult = pending;
    try {
      activityResultLauncher.launch(intent);
    } catch (RuntimeException error) {
      if (pendingResult == pending) {
        pendingResult = null;
      }
      throw error;
    }
  }

  @SuppressWarnings("unchecked")
  void requestPermissions(Plugin plugin, String[] permissions, Invoke invoke, String callbackName) {
    Activity activity = plugin.activity instanceof ComponentActivity ? plugin.activity : this.activity;
    // The activity keeps no permission launcher, so each request registers one and drops it once
    // answered.
    ActivityResultLauncher<String[]> launcher =
        ((ComponentActivity) activity)
            .getActivityResultRegistry()
            .register(
                "app.tauri.plugin.permissions#" + permissionKeys.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                new ResultCallback(3));
    pendingPermissions = new Pending(plugin, invoke, callbackName);
    permissionLauncher = launcher;
    launcher.launch(permissions);
  }

  private void onActivityResult(ActivityResult result) {
    Pending pending = pendingResult;
    pendingResult = null;
    if (pending != null) {
      pending.answer(new Class<?>[] {Invoke.class, ActivityResult.class}, pending.invoke, result);
    }
  }

  private void onPermissionsResult() {
    ActivityResultLauncher<String[]> launcher = permissionLauncher;
    permissionLauncher = null;
    if (launcher != null) {
      launcher.unregister();
    }
    Pending pending = pendingPermissions;
    pendingPermissions = null;
    if (pending != null) {
      pending.answer(new Class<?>[] {Invoke.class}, pending.invoke);
    }
  }

  /** Calls the method on the plugin; what it throws rejects the invoke. */
  static void call(Object plugin, Method method, Invoke invoke, Object... args) {
    try {
      method.setAccessible(true);
      method.invoke(plugin, args);
    } catch (InvocationTargetException | IllegalAccessException | RuntimeException error) {
      Throwable cause = error instanceof InvocationTargetException && error.getCause() != null ? error.getCause() : error;
      invoke.reject(cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName());
    }
  }

  /**
   * Routes what the launchers deliver: kind 1 an intent-sender result and kind 2 an activity result
   * (both to the plugin's activity callback), kind 3 a permission answer (to its permission
   * callback).
   */
  @SuppressWarnings("rawtypes")
  public static final class ResultCallback implements ActivityResultCallback {
    private final int kind;

    public ResultCallback(int kind) {
      this.kind = kind;
    }

    @Override
    public void onActivityResult(Object result) {
      if (kind == 3) {
        instance.onPermissionsResult();
      } else {
        instance.onActivityResult((ActivityResult) result);
      }
    }
  }

  /** A plugin waiting for an answer: the invoke it came with and its callback's name. */
  private static final class Pending {
    final Plugin plugin;
    final Invoke invoke;
    final String callbackName;

    Pending(Plugin plugin, Invoke invoke, String callbackName) {
      this.plugin = plugin;
      this.invoke = invoke;
      this.callbackName = callbackName;
    }

    void answer(Class<?>[] parameterTypes, Object... args) {
      for (Class<?> type = plugin.getClass(); type != null; type = type.getSuperclass()) {
        try {
          call(plugin, type.getDeclaredMethod(callbackName, parameterTypes), invoke, args);
          return;
        } catch (NoSuchMethodException ignored) {
        }
      }
      invoke.reject("No method " + callbackName + " found for plugin " + plugin.getClass().getName());
    }
  }
}
