package ai.branefen.bellevo;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Records the page each RustWebView shows, which Ipc sends along with the page's messages. */
public class RustWebViewClient extends WebViewClient {
  /** The load state of the last page a client saw: 0 none yet, 1 loading, 2 loaded. */
  public static volatile int state;

  /** The URL of the page last started. */
  public volatile String currentUrl = "about:blank";

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    currentUrl = url;
    state = 1;
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    state = 2;
  }
}
