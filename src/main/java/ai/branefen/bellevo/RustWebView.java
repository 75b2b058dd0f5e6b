package ai.branefen.bellevo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.Map;

/**
 * The web view that the native core creates and drives. Its id names it in the core's calls; pages
 * post messages to the core through the {@code ipc} JavaScript interface.
 */
public class RustWebView extends WebView {
  public final String viewId;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  public RustWebView(Context context, String viewId) {
    super(context);
    this.viewId = viewId;
    getSettings().setJavaScriptEnabled(true);
    RustWebViewClient client = new RustWebViewClient();
    setWebViewClient(client);
    addJavascriptInterface(new Ipc(this, client), "ipc");
  }

  public String getWebViewId() {
    return viewId;
  }

  public void loadUrlMainThread(String url) {
    mainHandler.post(new WebViewLoadTask(this, url, 0));
  }

  public void loadUrlMainThread(String url, Map<String, String> headers) {
    mainHandler.post(new ServiceTask(this, url, headers, 2));
  }

  public void loadHTMLMainThread(String html) {
    mainHandler.post(new WebViewLoadTask(this, html, 1));
  }

  /** Evaluates the script; its result reaches the core with this id. */
  public void evalScript(int id, String script) {
    mainHandler.post(() -> evaluateJavascript(script, new EvalResultCallback(this, id)));
  }
}
