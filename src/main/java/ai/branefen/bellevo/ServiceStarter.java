package ai.branefen.bellevo;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

/**
 * Starts the download service (kind 0) or the upload service (any other kind), but only
 * while the activity is at least resumed. Failures to start are ignored.
 */
public final class ServiceStarter implements Runnable {
  public final int kind;
  public final Activity activity;

  public ServiceStarter(Activity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0:
        {
          // An activity that is not a u_2 is skipped silently and no service starts.
          androidx.lifecycle.u_2 lifecycleOwner = activity instanceof androidx.lifecycle.u_2 ? (androidx.lifecycle.u_2) activity : null;
          if (lifecycleOwner != null) {
            androidx.lifecycle.w_2 lifecycle = lifecycleOwner.e();
            // The state is checked when this runs on the UI thread, not when it was posted, so a
            // pause in between cancels the start. compareTo >= 0 means RESUMED or any later state.
            if (lifecycle != null && lifecycle.c != null && lifecycle.c.compareTo(androidx.lifecycle.p_2.RESUMED) >= 0) {
              try {
                Intent service = new Intent(activity, NativeDownloadService.class);
                // API 26 (O) and later go through i0.c_2.b; earlier versions call startService
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                  i0.c_2.b(activity, service);
                } else {
                  activity.startService(service);
                }
              } catch (Exception ignored) {
              }
            }
          }
          break;
        }
      default:
        {
          // Same checks as kind 0, but for NativeUploadService.
          androidx.lifecycle.u_2 lifecycleOwner = activity instanceof androidx.lifecycle.u_2 ? (androidx.lifecycle.u_2) activity : null;
          if (lifecycleOwner != null) {
            androidx.lifecycle.w_2 lifecycle = lifecycleOwner.e();
            if (lifecycle != null && lifecycle.c != null && lifecycle.c.compareTo(androidx.lifecycle.p_2.RESUMED) >= 0) {
              try {
                Intent service = new Intent(activity, NativeUploadService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                  i0.c_2.b(activity, service);
                } else {
                  activity.startService(service);
                }
              } catch (Exception ignored) {
              }
            }
          }
          break;
        }
    }
  }
}
