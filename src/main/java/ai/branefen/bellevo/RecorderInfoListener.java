/*
 * Listens for MediaRecorder info events and reacts only when the maximum file size is reached.
 */
package ai.branefen.bellevo;

import android.media.MediaRecorder;

public final class RecorderInfoListener implements MediaRecorder.OnInfoListener {
  public final NativeRecordingService service;

  public RecorderInfoListener(NativeRecordingService service) {
    this.service = service;
  }

  @Override
  public void onInfo(MediaRecorder recorder, int what, int extra) {
    // All other info codes, and the extra value, are ignored, so those events never stop the
    // recording.
    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
      // finish as completed on the service's handler
      service.handler.post(new RecordingStopTask(service, 0));
    }
  }
}
