package ai.branefen.bellevo;

import app.tauri.plugin.Invoke;

import java.io.File;

import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

/**
 * Prepares storage and processes a recording photo off the main thread, then hands the
 * result, the failure or an out-of-memory outcome back to the plugin on the UI thread.
 */
public final class RecordingPhotoTask implements Runnable {
  public final Function0 action;
  public final NativeMediaPlugin plugin;
  public final File file;
  public final String primaryText;
  public final String secondaryText;
  public final Invoke invoke;

  public RecordingPhotoTask(Function0 action, NativeMediaPlugin plugin, File file, String primaryText, String secondaryText, Invoke invoke) {
    this.action = action;
    this.plugin = plugin;
    this.file = file;
    this.primaryText = primaryText;
    this.secondaryText = secondaryText;
    this.invoke = invoke;
  }
  @Override
  public void run() {
    NativeMediaPlugin target = plugin;
    File dataDir = file;
    String recordingId = primaryText;
    String photoId = secondaryText;
    Invoke message = invoke;
    Function0 complete = action;
    // The action runs first. If it throws, compressRecordingPhoto is skipped and the error path reports the
    // failure.
    try {
      complete.invoke();
      JSONObject photo = NativeRecordingPhotos.compressRecordingPhoto(
        target.activity,
        dataDir,
        recordingId,
        photoId
      );
      // Only the hand-back runs on the UI thread; processing stays on this worker thread.
      target.runOnUi(
        message,
        new PhotoProcessed(dataDir, recordingId, message, target, photo, photoId)
      );
      return;
    } catch (Exception error) {
      target.runOnUi(
        message,
        new PhotoProcessingFailed(dataDir, recordingId, message, error, target, photoId)
      );
    } catch (OutOfMemoryError error) {
      target.runOnUi(
        message,
        new PhotoOutOfMemory(message, target, dataDir, photoId)
      );
    }
  }
}
