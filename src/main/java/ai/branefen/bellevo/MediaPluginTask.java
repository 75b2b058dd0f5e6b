/*
 * Runs one of three invoke handlers on the calling thread, chosen by the kind field. Kinds 0 and 1
 * call into NativeRecordingShortcuts with the plugin's activity and resolve the invoke with the
 * JSON object it returns. The default kind prepares the image named by the "handle" argument from
 * the plugin's store path, writes it through the activity's content resolver, and only then
 * resolves. Only Exception is caught, so an Error thrown by any step propagates out of run.
 */
package ai.branefen.bellevo;

import android.content.ContentResolver;

import app.tauri.plugin.Invoke;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Worker tasks of NativeMediaPlugin, selected by kind: acknowledging a quick-recording
 * shortcut request (0), reading the pending one (1), or saving an exported image to the
 * gallery (any other kind). Failures reject the invoke with a stable error code.
 */
public final class MediaPluginTask implements Runnable {
  public final int kind;
  public final NativeMediaPlugin plugin;
  public final Invoke invoke;

  public MediaPluginTask(NativeMediaPlugin plugin, Invoke invoke, int kind) {
    this.kind = kind;
    this.plugin = plugin;
    this.invoke = invoke;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0: {
        NativeMediaPlugin target = plugin;
        Invoke call = invoke;
        try {
          JSONObject ack = NativeRecordingShortcuts.INSTANCE.acknowledge(
            target.activity,
            call.getArgs().getString("requestId")
          );
          // Any exception from acknowledge or resolveInvoke rejects with the same fixed code, and
          // the exception's message is dropped.
          NativeMediaPlugin.resolveInvoke(call, ack);
        } catch (Exception _error) {
          call.reject("recording_shortcut_unavailable");
        }
        break;
      }
      case 1: {
        NativeMediaPlugin target = plugin;
        Invoke call = invoke;
        try {
          JSONObject pending = NativeRecordingShortcuts.INSTANCE.getPendingRequest(target.activity);
          NativeMediaPlugin.resolveInvoke(call, pending);
        } catch (Exception _error) {
          call.reject("recording_shortcut_unavailable");
        }
        break;
      }
      default: {
        NativeMediaPlugin target = plugin;
        Invoke call = invoke;
        try {
          NativeImageExporter.Image image = NativeImageExporter.prepareImage(
            target.resolveStorePath(call),
            call.getArgs().getString("handle")
          );
          ContentResolver resolver = target.activity.getContentResolver();
          NativeImageExporter.saveToGallery(resolver, image);
          // The invoke resolves only after saveToGallery returns, so a failed save never reports
          // saved as true.
          NativeMediaPlugin.resolveInvoke(
            call,
            new JSONObject()
              .put(
                "saved",
                true
              )
              .put(
                "destination",
                "gallery"
              )
          );
        } catch (Exception exception) {
          String code = "image_save_failed";
          // A SecurityException takes priority over its message. Otherwise a message such as
          // image_save_disk_full is kept as the code, while "Disk full" or the bare prefix
          // image_save_ falls back to image_save_failed.
          if (exception instanceof SecurityException) {
            code = "image_save_permission_required";
          } else {
            String message = exception.getMessage();
            if (message != null) {
              // Only pass through messages that are image_save_* error codes.
              Pattern token = Pattern.compile("image_save_[a-z_]{1,100}");
              code = token.matcher(message).matches() ? message : "image_save_failed";
            }
          }
          call.reject(code);
        }
        break;
      }
    }
  }
}
