package ai.branefen.bellevo;

import android.media.MediaRecorder;

/**
 * On a MediaRecorder error the service finalizes the recording as "interrupted" on its
 * handler, keeping the file written so far.
 */
public final class RecorderErrorListener implements MediaRecorder.OnErrorListener {
  public final NativeRecordingService service;

  public RecorderErrorListener(NativeRecordingService service) {
    this.service = service;
  }

  @Override
  public void onError(MediaRecorder recorder, int what, int extra) {
    // what and extra are ignored, so every recorder error ends the recording the same way.
    service.handler.post(new RecordingStopTask(service, 1));
  }
}
