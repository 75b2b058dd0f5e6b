package ai.branefen.bellevo;

import android.webkit.JavascriptInterface;

/**
 * Receives messages posted from JavaScript through {@code postMessage} and forwards them to Rust.
 */
public final class Ipc {
  public final RustWebView webView;
  public final RustWebViewClient webViewClient;

  public Ipc(RustWebView webView, RustWebViewClient webViewClient) {
    this.webView = webView;
    this.webViewClient = webViewClient;
  }

  @JavascriptInterface
  public void postMessage(String message) {
    // Null messages are dropped. The URL sent is whatever the client last stored in currentUrl.
    if (message != null) {
      Rust.ipc(webView.getWebViewId(), webViewClient.currentUrl, message);
    }
  }
}
