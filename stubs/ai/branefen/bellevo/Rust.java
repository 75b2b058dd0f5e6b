// Stand-in for the JNI bridge to the app's native core, which is not in this repository: the static
// methods the Java side calls, which only record what they are handed, so the Java side can run and
// a test can read what reached the core.
package ai.branefen.bellevo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Rust {
  /** The lifecycle calls in order: "create", "wryCreate", "start", "resume", "pause", "stop". */
  public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

  /** Each page message as {web view id, URL, message}. */
  public static final List<String[]> ipcMessages = Collections.synchronizedList(new ArrayList<>());

  /** Each script result as {web view id, call id, result}. */
  public static final List<Object[]> evalResults = Collections.synchronizedList(new ArrayList<>());

  private Rust() {}

  public static void create() {
    events.add("create");
  }

  public static void wryCreate() {
    events.add("wryCreate");
  }

  public static void start() {
    events.add("start");
  }

  public static void resume() {
    events.add("resume");
  }

  public static void pause() {
    events.add("pause");
  }

  public static void stop() {
    events.add("stop");
  }

  public static void ipc(String webViewId, String url, String message) {
    ipcMessages.add(new String[] {webViewId, url, message});
  }

  public static void onEval(String webViewId, int id, String result) {
    evalResults.add(new Object[] {webViewId, id, result});
  }

  /** Forgets everything recorded so far. */
  public static void reset() {
    events.clear();
    ipcMessages.clear();
    evalResults.clear();
  }
}
