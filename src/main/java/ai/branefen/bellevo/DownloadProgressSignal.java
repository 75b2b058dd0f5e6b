/*
 * A progress callback that ignores its argument. It sets the shared flag to record that progress
 * happened, and only then asks the notices to schedule an update.
 */
package ai.branefen.bellevo;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class DownloadProgressSignal extends Lambda implements Function1 {
  public final AtomicBoolean flag;
  public final NativeDownloadNotices notices;
  @Override
  public Object invoke(Object p0) {
    flag.set(true); notices.scheduleUpdate();
    return Unit.INSTANCE;
  }

  public DownloadProgressSignal(AtomicBoolean flag, NativeDownloadNotices notices) {
    super(1);
    this.flag = flag;
    this.notices = notices;
  }


}
