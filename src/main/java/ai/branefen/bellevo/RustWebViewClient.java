package ai.branefen.bellevo;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Records the page each RustWebView shows, which Ipc sends along with the page's messages. */
public class RustWebViewClient extends WebViewClient {
  /** The URL of the page last started. */
  public volatile String currentUrl = "about:blank";

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    currentUrl = url;
  }
}
