/*
 * Each page request stores a one-shot listener in a public field and then starts a launcher, and
 * both launchers' callbacks are built with this client so they can reach those fields. Only one
 * permission listener and one file-chooser listener exist at a time, and each new request replaces
 * the last. Each JavaScript dialog returns true, leaving WebView waiting until a button or cancel
 * listener settles the JsResult.
 */
package ai.branefen.bellevo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows the page's alert, confirm and prompt as native dialogs, and asks Android for the page's
 * permissions and file choices through activity-result launchers whose callback is
 * PermissionResultCallback.
 */
public class RustWebChromeClient extends WebChromeClient {
  /** Told whether every permission of the last request was granted. */
  public interface PermissionListener {
    void onPermissionResult(boolean granted);
  }

  /** Told the result of the activity the last file chooser started. */
  public interface ActivityResultListener {
    void onActivityResult(ActivityResult result);
  }

  /**
   * Shared by all instances, the counter gives each client its own registry keys, so the third
   * client built registers keys ending in #3.
   */
  private static final AtomicInteger keys = new AtomicInteger();

  private final Activity activity;
  private final ActivityResultLauncher<String[]> permissionLauncher;
  private final ActivityResultLauncher<Intent> activityLauncher;
  public PermissionListener permissionListener;
  public ActivityResultListener activityResultListener;

  @SuppressWarnings("unchecked")
  public RustWebChromeClient(WryActivity activity) {
    this.activity = activity;
    int key = keys.incrementAndGet();
    permissionLauncher = activity.getActivityResultRegistry().register(
        "RustWebChromeClient.permissions#" + key,
        new ActivityResultContracts.RequestMultiplePermissions(),
        new PermissionResultCallback(this, 0));
    activityLauncher = activity.getActivityResultRegistry().register(
        "RustWebChromeClient.activity#" + key,
        new ActivityResultContracts.StartActivityForResult(),
        new PermissionResultCallback(this, 1));
  }

  @Override
  public void onPermissionRequest(PermissionRequest request) {
    // Only camera and microphone map to Android permissions, so a request for both yields CAMERA
    // and RECORD_AUDIO; other resources add nothing but are still part of the grant below.
    List<String> permissions = new ArrayList<>();
    for (String resource : request.getResources()) {
      if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
        permissions.add(Manifest.permission.CAMERA);
      } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
        permissions.add(Manifest.permission.RECORD_AUDIO);
      }
    }
    String[] wanted = permissions.toArray(new String[0]);
    // When the mapped permissions are already held, the whole request is granted at once with no
    // system prompt.
    if (PermissionHelper.hasPermissions(activity, wanted)) {
      request.grant(request.getResources());
      return;
    }
    // The listener is set before the launch, so it is already in place when the answer arrives.
    permissionListener = granted -> {
      if (granted) {
        request.grant(request.getResources());
      } else {
        request.deny();
      }
    };
    permissionLauncher.launch(wanted);
  }

  @Override
  public boolean onShowFileChooser(
      WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
    // A multi-select result carries ClipData, which is read first, and a single pick uses getData.
    // A cancelled or empty result passes null, which WebView treats as no files chosen.
    activityResultListener = result -> {
      Intent data = result.getData();
      Uri[] uris = null;
      if (result.getResultCode() == Activity.RESULT_OK && data != null) {
        if (data.getClipData() != null) {
          uris = new Uri[data.getClipData().getItemCount()];
          for (int i = 0; i < uris.length; i++) {
            uris[i] = data.getClipData().getItemAt(i).getUri();
          }
        } else if (data.getData() != null) {
          uris = new Uri[] {data.getData()};
        }
      }
      filePathCallback.onReceiveValue(uris);
    };
    activityLauncher.launch(fileChooserParams.createIntent());
    // Returning true tells WebView that this client will call filePathCallback.
    return true;
  }

  @Override
  public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
    // A dismissal without a button goes to the cancel listener, so the JsResult is settled on that
    // path too.
    new AlertDialog.Builder(activity)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 0))
        .setOnCancelListener(new JsDialogCancelListener(result, 0))
        .show();
    return true;
  }

  @Override
  public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
    new AlertDialog.Builder(activity)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 2))
        .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 1))
        .setOnCancelListener(new JsDialogCancelListener(result, 1))
        .show();
    return true;
  }

  @Override
  public boolean onJsPrompt(
      WebView view, String url, String message, String defaultValue, JsPromptResult result) {
    // A null default leaves the field empty; the same EditText goes to PromptConfirmListener
    // together with the result.
    EditText input = new EditText(activity);
    if (defaultValue != null) {
      input.setText(defaultValue);
    }
    new AlertDialog.Builder(activity)
        .setMessage(message)
        .setView(input)
        .setPositiveButton(android.R.string.ok, new PromptConfirmListener(input, result))
        .setNegativeButton(android.R.string.cancel, new JsResultClickListener(result, 3))
        .setOnCancelListener(new JsDialogCancelListener(result, 2))
        .show();
    return true;
  }
}
