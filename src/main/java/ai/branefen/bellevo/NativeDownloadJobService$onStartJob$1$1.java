package ai.branefen.bellevo;

import java.util.concurrent.atomic.AtomicBoolean;

import r3.l_2;
import s3.h;

final class NativeDownloadJobService$onStartJob$1$1 extends h implements l_2 {
  public final AtomicBoolean flag;
  public final NativeDownloadNotices notices;
  @Override
  public Object d(Object p0) {
    // Sets the given flag, then asks the notices object for a throttled update.
    flag.set(true); notices.scheduleUpdate();
    return g3.f_2.c;
  }

  public NativeDownloadJobService$onStartJob$1$1(AtomicBoolean flag, NativeDownloadNotices notices) {
    super(1);
    this.flag = flag;
    this.notices = notices;
  }


}
