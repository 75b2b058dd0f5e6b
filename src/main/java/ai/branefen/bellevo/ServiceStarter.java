package ai.branefen.bellevo;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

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
          // An activity that is not a LifecycleOwner is skipped silently and no service starts.
          LifecycleOwner lifecycleOwner = activity instanceof LifecycleOwner ? (LifecycleOwner) activity : null;
          if (lifecycleOwner != null) {
            Lifecycle lifecycle = lifecycleOwner.getLifecycle();
            // The state is checked when this runs on the UI thread, not when it was posted, so a
            // pause in between cancels the start. compareTo >= 0 means RESUMED or any later state.
            if (lifecycle != null && lifecycle.getCurrentState() != null && lifecycle.getCurrentState().compareTo(Lifecycle.State.RESUMED) >= 0) {
              try {
                Intent service = new Intent(activity, NativeDownloadService.class);
                // API 26 (O) and later go through ContextCompat.startForegroundService; earlier
                // versions call startService directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                  ContextCompat.startForegroundService(activity, service);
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
          LifecycleOwner lifecycleOwner = activity instanceof LifecycleOwner ? (LifecycleOwner) activity : null;
          if (lifecycleOwner != null) {
            Lifecycle lifecycle = lifecycleOwner.getLifecycle();
            if (lifecycle != null && lifecycle.getCurrentState() != null && lifecycle.getCurrentState().compareTo(Lifecycle.State.RESUMED) >= 0) {
              try {
                Intent service = new Intent(activity, NativeUploadService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                  ContextCompat.startForegroundService(activity, service);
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
