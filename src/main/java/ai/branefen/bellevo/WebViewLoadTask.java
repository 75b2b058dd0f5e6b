/*
 * Defers a load into RustWebView until the task is run: kind 0 treats source as a URL, and any
 * other kind treats it as HTML markup.
 */
package ai.branefen.bellevo;

// Обёртка post(Runnable) для загрузки URL или HTML в RustWebView.
public final class WebViewLoadTask implements Runnable {
    public final int kind;
    public final RustWebView view;
    public final String source;

    public WebViewLoadTask(RustWebView view, String source, int kind) {
        this.kind = kind;
        this.view = view;
        this.source = source;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                view.loadUrl(source);
                break;
            default:
                // A null encoding makes loadData treat the data as percent-encoded rather than
                // base64.
                view.loadData(source, "text/html", null);
                break;
        }
    }
}
