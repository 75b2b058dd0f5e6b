package ai.branefen.bellevo;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

/**
 * The activity that hosts the native core's RustWebView. The core follows the activity's lifecycle
 * through WryLifecycleObserver, and the plugins through TauriLifecycleObserver.
 */
public abstract class WryActivity extends ComponentActivity {
  /** Answered by TauriActivity, which returns false. */
  public abstract boolean s();

  /**
   * Shows the web view that the core created, with a RustWebChromeClient that opens its dialogs,
   * permission prompts and file choosers on this activity.
   */
  public void setWebView(RustWebView webView) {
    webView.setWebChromeClient(new RustWebChromeClient(this));
    setContentView(webView);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getLifecycle().addObserver(WryLifecycleObserver.instance);
    getLifecycle().addObserver(new TauriLifecycleObserver());
  }
}
