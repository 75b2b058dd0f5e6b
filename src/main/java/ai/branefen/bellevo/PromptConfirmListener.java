package ai.branefen.bellevo;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

/**
 * The native prompt dialog's confirm listener: dismisses the dialog and confirms the
 * JS prompt with the user's input, trimmed of leading and trailing characters up to and
 * including the space.
 */
public final class PromptConfirmListener implements DialogInterface.OnClickListener {
  public final EditText input;
  public final JsPromptResult result;

  public PromptConfirmListener(EditText input, JsPromptResult result) {
    this.input = input;
    this.result = result;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The dialog is dismissed before the result is confirmed.
    dialog.dismiss();
    CharSequence text = input.getText().toString();
    int startIndex = 0;
    int endIndex = text.length() - 1;
    boolean startFound = false;
    while (startIndex <= endIndex) {
      char character = text.charAt(!startFound ? startIndex : endIndex);
      // Any character at or below the space counts as trimmable; characters above it, such as
      // U+00A0, are kept.
      boolean match = character < ' ' || character == ' ';
      if (!startFound) {
        if (!match) {
          startFound = true;
        } else {
          startIndex++;
        }
      } else {
        if (!match) break;
        endIndex--;
      }
    }
    // For example, "\t hi there \n" confirms "hi there". Input made only of spaces ends with
    // startIndex past endIndex and confirms "".
    result.confirm(
      text.subSequence(
        startIndex,
        endIndex + 1
      )
        .toString()
    );
  }
}
