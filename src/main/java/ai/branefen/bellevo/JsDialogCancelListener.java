/*
 * Reacts to a JavaScript dialog being cancelled by closing it and cancelling its pending JsResult,
 * which answers the page's alert, confirm or prompt call as declined.
 */
package ai.branefen.bellevo;

import android.content.DialogInterface;
import android.webkit.JsResult;

// Обработчик отмены JS-диалогов RustWebChromeClient.
public final class JsDialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final JsResult result;

    public JsDialogCancelListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Every kind takes the same path, so the kind passed at construction does not change the
        // outcome here.
        switch (this.kind) {
            case 0: {
                dialog.dismiss();
                result.cancel();
                return;
            }
            case 1: {
                dialog.dismiss();
                result.cancel();
                return;
            }
            default: {
                dialog.dismiss();
                result.cancel();
                return;
            }
        }
    }
}
