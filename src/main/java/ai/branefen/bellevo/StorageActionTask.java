/*
 * Runs the stored action once and rejects the invoke only if the action throws an Exception; on
 * success the invoke is left untouched here. Kinds 0, 1 and 3 use the exception message as the
 * code only when it is 1 to 100 lowercase letters or underscores. Any other message falls back to
 * that kind's default code. Kind 2 and the default kind pass any non-null message through
 * unchecked. Kind 3 also maps SecurityException to a permission code before looking at the
 * message.
 */
package ai.branefen.bellevo;

import app.tauri.plugin.Invoke;

import java.util.regex.Pattern;

import kotlin.jvm.functions.Function0;

/**
 * Runs a prepared storage action on a worker thread and rejects the invoke on failure
 * with an error code selected by kind: upload storage (0), download storage (1), media (2),
 * recording source (3) or media again (any other kind).
 */
public final class StorageActionTask implements Runnable {
  public final int kind;
  public final Function0 action;
  public final Invoke invoke;

  public StorageActionTask(Function0 action, NativeMediaPlugin plugin, Invoke invoke, int kind) {
    this.kind = kind;
    this.action = action;
    this.invoke = invoke;
  }

  public StorageActionTask(Function0 action, Invoke invoke, int kind) {
    this.kind = kind;
    this.action = action;
    this.invoke = invoke;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0: {
        Function0 prepare = (Function0) action;
        try {
          prepare.invoke();
        } catch (Exception error) {
          String message = error.getMessage();
          // A null message goes straight to the default. A message like quota_exceeded passes the
          // check, while "Disk full" fails on the capital letter and the space and is replaced.
          String code = message == null ? "native_upload_storage_failed" : message;
          if (!Pattern.compile("[a-z_]{1,100}").matcher(code).matches()) {
            code = "native_upload_storage_failed";
          }
          invoke.reject(code);
        }
        break;
      }
      case 1: {
        Function0 complete = (Function0) action;
        try {
          complete.invoke();
        } catch (Exception error) {
          String message = error.getMessage();
          // Same rule as kind 0, but with the download fallback code.
          String code = message == null ? "native_download_storage_failed" : message;
          if (!Pattern.compile("[a-z_]{1,100}").matcher(code).matches()) {
            code = "native_download_storage_failed";
          }
          invoke.reject(code);
        }
        break;
      }
      case 2: {
        Function0 prepare = (Function0) action;
        try {
          prepare.invoke();
        } catch (Exception error) {
          String message = error.getMessage();
          // There is no pattern check here, so any non-null message, such as "Disk full", becomes
          // the rejection code verbatim.
          String code = message == null ? "native_media_failed" : message;
          invoke.reject(code);
        }
        break;
      }
      case 3: {
        Function0 prepare = (Function0) action;
        try {
          prepare.invoke();
        } catch (Exception exception) {
          String code = "recording_source_unavailable";
          // SecurityException is tested before the message, so its text is never used as the code.
          if (exception instanceof SecurityException) {
            code = "recording_source_permission_required";
          } else {
            String message = exception.getMessage();
            if (message != null) {
              Pattern token = Pattern.compile("[a-z_]{1,100}");
              code = token.matcher(message).matches() ? message : "recording_source_unavailable";
            }
          }
          invoke.reject(code);
        }
        break;
      }
      default: {
        Function0 prepare = (Function0) action;
        try {
          prepare.invoke();
        } catch (Exception error) {
          String message = error.getMessage();
          // Behaves exactly like kind 2.
          String code = message == null ? "native_media_failed" : message;
          invoke.reject(code);
        }
        break;
      }
    }
  }
}
