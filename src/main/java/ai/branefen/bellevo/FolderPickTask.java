package ai.branefen.bellevo;

import android.net.Uri;

import androidx.activity.result.ActivityResult;

import app.tauri.plugin.Invoke;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Imports the picked folder tree off the main thread and reports the summary, an error
 * code or an out-of-memory failure to the plugin on the UI thread. A SecurityException
 * maps to folder_permission_required; other messages pass through only when they are
 * plain lowercase codes.
 */
public final class FolderPickTask implements Runnable {
  public final NativeMediaPlugin plugin;
  public final Invoke invoke;
  public final Uri uri;
  public final ActivityResult result;

  public FolderPickTask(NativeMediaPlugin plugin, Invoke invoke, Uri uri, ActivityResult result) {
    this.plugin = plugin;
    this.invoke = invoke;
    this.uri = uri;
    this.result = result;
  }

  @Override
  public void run() {
    NativeMediaPlugin target = plugin;
    Invoke message = invoke;
    Uri tree = uri;
    ActivityResult picked = result;
    try {
      JSONObject summary = NativeFolderTransfer.importTree(
        target.activity,
        target.resolveStorePath(message),
        tree,
        picked.getData().getFlags(),
        message.getArgs().getString("archiveHandle")
      );
      target.runOnUi(
        message,
        new FolderPickResolution(target, message, summary)
      );
      return;
    } catch (Exception error) {
      // The error code is worked out here on the worker thread; only the reporting step is posted
      // to the UI thread.
      String code = "folder_source_unavailable";
      if (error instanceof SecurityException) {
        code = "folder_permission_required";
      } else {
        String message_ = error.getMessage();
        if (message_ != null) {
          Pattern token = Pattern.compile("[a-z_]{1,100}");
          // matches() requires the whole message to be 1–100 characters from a–z and underscore.
          code = token.matcher(message_).matches() ? message_ : "folder_source_unavailable";
        }
      }
      target.runOnUi(
        message,
        new FolderPickRejection(message, code, target)
      );
    } catch (OutOfMemoryError error) {
      // Caught separately because OutOfMemoryError is not an Exception.
      target.runOnUi(
        message,
        new FolderStorageUnavailable(target, message)
      );
    }
  }
}
