// Replacement of the framework's Android plugin library, which no registry here serves: a small
// working version with the members this app uses.
package app.tauri.plugin;

import app.tauri.annotation.Command;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** A loaded plugin: runs its public {@link Command} methods by name. */
public final class PluginHandle {
  public final Plugin plugin;

  public PluginHandle(Plugin plugin) {
    this.plugin = plugin;
  }

  /** Calls the command that the invoke names; what the command throws rejects the invoke. */
  public void invoke(Invoke invoke) {
    Method command = null;
    for (Method method : plugin.getClass().getMethods()) {
      if (method.getName().equals(invoke.getCommand())
          && method.isAnnotationPresent(Command.class)
          && !Modifier.isStatic(method.getModifiers())
          && method.getParameterCount() == 1
          && method.getParameterTypes()[0] == Invoke.class) {
        command = method;
        break;
      }
    }
    if (command == null) {
      invoke.reject("No command " + invoke.getCommand() + " found for plugin " + plugin.getClass().getName());
      return;
    }
    PluginManager.call(plugin, command, invoke, invoke);
  }
}
