/*
 * Posts the download notification under id 6043, but only while the service still holds this run's
 * flag and that flag is unset.
 */
package ai.branefen.bellevo;

import android.app.NotificationManager;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DownloadJobNotice extends Lambda implements Function0 {
  public final NativeDownloadJobService service;
  public final AtomicBoolean flag;
  @Override
  public Object invoke() {
    // The reference comparison checks that the service's cancelled field is still this exact
    // AtomicBoolean; once another one is swapped in, or this one is set, nothing is posted.
    if (this.service.cancelled == this.flag && !this.flag.get()) {
      // Without notification permission nothing is posted and no error is raised.
      if (NativeDownloadScheduler.canPostNotifications(this.service)) {
        this.service.getSystemService(NotificationManager.class).notify(6043, NativeDownloadScheduler.buildNotification(this.service, false));
      }
    }
    return Unit.INSTANCE;
  }

  public DownloadJobNotice(NativeDownloadJobService service, AtomicBoolean flag) {
    super(0);
    this.service = service;
    this.flag = flag;
  }


}
