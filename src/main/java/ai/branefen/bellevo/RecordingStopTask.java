package ai.branefen.bellevo;

/**
 * Finishes the recording on the service's handler: as "completed" (kind 0) or as
 * "interrupted" after a recorder error (any other kind). If finishing fails, the
 * service stops itself.
 */
public final class RecordingStopTask implements Runnable {
  public final int kind;
  public final NativeRecordingService service;

  public RecordingStopTask(NativeRecordingService service, int kind) {
    this.kind = kind;
    this.service = service;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0:
        try {
          // Kind 0 passes no message; only the interrupted path supplies user-facing text.
          service.finishRecording("completed", null);
        } catch (Exception ignored) {
          // Only Exceptions lead to stopSelf; Errors propagate.
          service.stopSelf();
        }
        return;
      default:
        try {
          service.finishRecording("interrupted", "录音设备出错；已保留本地文件");
        } catch (Exception ignored) {
          service.stopSelf();
        }
        return;
    }
  }
}
