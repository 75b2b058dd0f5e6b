package ai.branefen.bellevo;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

/**
 * Click listener for the WebChromeClient JsResult dialogs: dismisses the dialog and
 * confirms (kinds 0 and 2) or cancels (kind 1, or any other kind as a prompt result)
 * the captured result.
 */
public final class JsResultClickListener implements DialogInterface.OnClickListener {
  public final int kind;
  public final JsResult result;

  public JsResultClickListener(JsResult result, int kind) {
    this.kind = kind;
    this.result = result;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    switch (kind) {
      case 0:
        dialog.dismiss();
        this.result.confirm();
        return;
      case 1:
        dialog.dismiss();
        this.result.cancel();
        return;
      case 2:
        dialog.dismiss();
        this.result.confirm();
        return;
      default:
        // Any kind other than 0–2 requires the result to be a JsPromptResult; otherwise the cast
        // throws ClassCastException before the dialog is dismissed.
        JsPromptResult promptResult = (JsPromptResult) this.result;
        dialog.dismiss();
        promptResult.cancel();
        return;
    }
  }
}
