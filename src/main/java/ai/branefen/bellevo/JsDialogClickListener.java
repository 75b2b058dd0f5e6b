/*
 * Answers a JavaScript dialog button press by closing the dialog and resolving its pending
 * JsResult, with the kind given at construction choosing whether the press counts as confirm or
 * cancel.
 */
package ai.branefen.bellevo;

import android.content.DialogInterface;
import android.webkit.JsResult;

// Обработчик кнопок JS-диалогов RustWebChromeClient.
public final class JsDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final JsResult result;

    public JsDialogClickListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kinds 0 and 2 confirm, while kind 1 and any other value cancel; the which argument is
        // ignored, so each button needs its own listener instance.
        switch (this.kind) {
            case 0: {
                dialog.dismiss();
                result.confirm();
                return;
            }
            case 1: {
                dialog.dismiss();
                result.cancel();
                return;
            }
            case 2: {
                dialog.dismiss();
                result.confirm();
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
