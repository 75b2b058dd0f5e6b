// Replacement of the framework's Android plugin library, which no registry here serves: a small
// working version with the members this app uses.
package app.tauri.plugin;

/**
 * One call of a plugin command: its name, its arguments, and the listener of whoever sent it, which
 * receives the resolved value or the rejection code.
 */
public class Invoke {
  /** Receives the answer: a resolved value with a null error, or a null value with the error. */
  public interface Listener {
    void onResponse(Object value, String error);
  }

  private final String command;
  private final JSObject args;
  private final Listener listener;

  public Invoke(String command, JSObject args, Listener listener) {
    this.command = command;
    this.args = args != null ? args : new JSObject();
    this.listener = listener;
  }

  public String getCommand() {
    return command;
  }

  public JSObject getArgs() {
    return args;
  }

  /** Answers an empty object. */
  public void resolve() {
    resolveObject(new JSObject());
  }

  public void resolve(JSObject data) {
    resolveObject(data);
  }

  public void resolveObject(Object data) {
    if (listener != null) {
      listener.onResponse(data, null);
    }
  }

  public void reject(String code) {
    if (listener != null) {
      listener.onResponse(null, code);
    }
  }
}
