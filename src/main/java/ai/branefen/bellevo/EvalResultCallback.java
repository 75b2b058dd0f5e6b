/*
 * Receives the result of a WebView JavaScript evaluation and hands it to Rust.onEval, tagged with
 * the view id and the call id.
 */
package ai.branefen.bellevo;

import android.webkit.ValueCallback;

// Обёртка evaluateJavascript-ValueCallback для RustWebView: передаёт результат в Rust.onEval.
public final class EvalResultCallback implements ValueCallback {
    public final RustWebView view;
    public final int callId;

    public EvalResultCallback(RustWebView view, int callId) {
        this.view = view;
        this.callId = callId;
    }

    @Override
    public final void onReceiveValue(Object valueObj) {
        String raw = (String) valueObj;
        // The call id lets the native side match this result to the evaluation that requested it.
        Rust.onEval(view.viewId, callId, raw);
    }
}
