/*
 * Tests the app's start and its WebView shell. MainActivity's lifecycle calls reach the core in
 * order, recorded in Rust.events, and the plugin manager takes over the activity and its
 * launchers. The manifest declares every component the app starts. Page messages and script
 * results travel from RustWebView into Rust.ipcMessages and Rust.evalResults, and URLs and HTML
 * posted by the core are loaded by the view. JS dialogs become AlertDialogs, while web permission
 * and file chooser requests are answered through Android. A command's storePath is accepted only
 * for an existing directory inside the app's data dir.
 */
package ai.branefen.bellevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import app.tauri.plugin.PluginManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's start and its WebView shell: activity, lifecycle, plugin manager, web view and its clients. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
  private Host host;

  @Before
  public void start() {
    host = new Host();
  }

  @Test
  public void commandRunsThroughPluginManagerOnlyAgainstStoreInsideDataDir() throws Exception {
    // The store is a temp directory created inside the app's data dir, so it is a valid store
    // path.
    File data = new File(host.app.getApplicationInfo().dataDir);
    File store = Files.createTempDirectory(data.toPath(), "store").toFile();
    // An empty store lists no recordings.
    assertEquals("[]", String.valueOf(send("listRecordings", store.getPath()).value));
    File sibling = new File(data.getPath() + "2");
    sibling.mkdirs();
    // The root, the data dir itself, a sibling whose path begins with the data dir's text, and
    // store/../.. (the data dir's parent) are all rejected.
    for (String outside : new String[] {"/", data.getPath(), sibling.getPath(), store.getPath() + "/../.."}) {
      assertEquals(outside, "invalid_native_store", send("listRecordings", outside).error);
    }
    // A path inside the data dir that does not exist fails with native_store_unavailable rather
    // than invalid_native_store.
    assertEquals("native_store_unavailable", send("listRecordings", store.getPath() + "/missing").error);
  }

  @Test
  public void mainActivityStartsShellEdgeToEdgeWithPluginManagerAndCoreLifecycle() {
    MainActivity activity = host.activity;
    // The core sees wryCreate between create and start.
    assertEquals(List.of("create", "wryCreate", "start", "resume"), Rust.events);
    assertSame(activity, PluginManager.instance.activity);
    assertNotNull(PluginManager.instance.activityResultLauncher);
    assertNotNull(PluginManager.instance.intentSenderLauncher);
    assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
    assertEquals(Color.TRANSPARENT, activity.getWindow().getNavigationBarColor());
    assertEquals("[]", host.send("listRecordings", "{}").toString());
    host.controller.pause().stop();
    // Pause and stop are appended after resume in the same order.
    assertEquals(List.of("create", "wryCreate", "start", "resume", "pause", "stop"), Rust.events);
    // A new activity after the first is destroyed takes the manager over.
    host.controller.destroy();
    // After the first activity is destroyed, a newly set-up activity becomes the plugin manager's
    // activity.
    assertSame(org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get(), PluginManager.instance.activity);
  }

  @Test
  public void manifestDeclaresWhatTheAppStarts() throws Exception {
    PackageManager pm = host.app.getPackageManager();
    String pkg = host.app.getPackageName();
    assertEquals(MainActivity.class.getName(), pm.getLaunchIntentForPackage(pkg).getComponent().getClassName());
    // The toggle action, SEND of an image and SEND_MULTIPLE of any type must all resolve to
    // MainActivity within the package.
    for (Intent intent : new Intent[] {new Intent("ai.branefen.bellevo.action.TOGGLE_RECORDING"),
        new Intent(Intent.ACTION_SEND).setType("image/png"), new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")}) {
      assertEquals(MainActivity.class.getName(), pm.resolveActivity(intent.setPackage(pkg), 0).activityInfo.name);
    }
    // getServiceInfo throws when a component is not declared, so the call alone checks these three
    // services.
    for (Class<?> type : List.of(NativeRecordingService.class, NativeUploadService.class, NativeDownloadService.class)) service(type);
    // Requiring the bind permission means only the system can bind the job and tile services.
    assertEquals(Manifest.permission.BIND_JOB_SERVICE, service(NativeUploadJobService.class).permission);
    assertEquals(Manifest.permission.BIND_JOB_SERVICE, service(NativeDownloadJobService.class).permission);
    assertEquals(Manifest.permission.BIND_QUICK_SETTINGS_TILE, service(RecordingTileService.class).permission);
    // getReceiverInfo likewise throws if the receiver is missing.
    pm.getReceiverInfo(new ComponentName(host.app, NativeUploadActionReceiver.class), 0);
    pm.getReceiverInfo(new ComponentName(host.app, NativeDownloadActionReceiver.class), 0);
    List<String> asked = Arrays.asList(pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS).requestedPermissions);
    assertTrue(asked.containsAll(List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.FOREGROUND_SERVICE_MICROPHONE, Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC)));
    // FileProvider.getUriForFile throws when the file lies outside the provider's configured
    // paths, so this shows the camera cache file is covered.
    Uri camera = FileProvider.getUriForFile(host.app, pkg + ".fileprovider", NativeRecordingPhotos.cameraCacheFile(host.app, java.util.UUID.randomUUID().toString()));
    assertEquals("content", camera.getScheme());
    // Both drawable resource ids must resolve in the app's resources.
    assertNotNull(host.app.getDrawable(2131165359));
    assertNotNull(host.app.getDrawable(2131165360));
  }

  @Test
  public void pageMessageReachesCoreWithViewIdAndLastUrl() throws Exception {
    // Without @JavascriptInterface, the WebView would not expose postMessage to page script.
    assertNotNull(Ipc.class.getMethod("postMessage", String.class).getAnnotation(JavascriptInterface.class));
    RustWebView main = view("main");
    RustWebView other = view("other");
    shadowOf(main).performSuccessfulPageLoadClientCallbacks();
    main.loadUrlMainThread("https://app/one");
    main.loadUrlMainThread("https://app/two");
    // The loads are posted to the main looper, and idling runs them so the view's current URL is
    // the second one.
    idle();
    ((Ipc) shadowOf(main).getJavascriptInterface("ipc")).postMessage("hello");
    ((Ipc) shadowOf(main).getJavascriptInterface("ipc")).postMessage(null);
    ((Ipc) shadowOf(other).getJavascriptInterface("ipc")).postMessage("hi");
    // The null message is dropped, so only two messages reach the core.
    assertEquals(2, Rust.ipcMessages.size());
    assertEquals(List.of("main", "https://app/two", "hello"), List.of(Rust.ipcMessages.get(0)));
    // The other view never loaded anything, so the message carries about:blank as its URL.
    assertEquals(List.of("other", "about:blank", "hi"), List.of(Rust.ipcMessages.get(1)));
  }

  @Test
  public void scriptResultReachesCoreWithCallId() throws Exception {
    RustWebView view = view("main");
    // evalScript is called off the main thread, as the core does; after the join, idling runs the
    // evaluation it posted.
    Thread core = new Thread(() -> view.evalScript(7, "document.title"));
    core.start();
    core.join();
    idle();
    assertEquals("document.title", shadowOf(view).getLastEvaluatedJavascript());
    // Delivering the page's raw JSON value makes the client forward the view id, call id 7 and
    // that value to the core.
    shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Bellevo\"");
    assertEquals(List.of("main", 7, "\"Bellevo\""), List.of(Rust.evalResults.get(0)));
  }

  @Test
  public void postedUrlAndHtmlAreLoadedByTheView() {
    RustWebView view = view("main");
    view.loadUrlMainThread("https://app/index.html");
    idle();
    assertEquals("https://app/index.html", shadowOf(view).getLastLoadedUrl());
    // Extra headers passed with the URL reach WebView.loadUrl unchanged.
    view.loadUrlMainThread("https://app/b", Map.of("X-Token", "1"));
    idle();
    assertEquals("https://app/b", shadowOf(view).getLastLoadedUrl());
    assertEquals(Map.of("X-Token", "1"), shadowOf(view).getLastAdditionalHttpHeaders());
    view.loadHTMLMainThread("<p>hi</p>");
    idle();
    assertEquals("<p>hi</p>", shadowOf(view).getLastLoadData().data);
  }

  @Test
  public void jsDialogsAnswerThePage() {
    RustWebView view = view("main");
    RustWebChromeClient chrome = (RustWebChromeClient) shadowOf(view).getWebChromeClient();
    List<Object> answers = new ArrayList<>();
    // The receiver records "ok" for a confirmed result and the entered text for a prompt;
    // cancellations are not recorded here but checked through wasCancelled.
    JsResult.ResultReceiver page = r -> answers.add(r instanceof JsPromptResult ? ((JsPromptResult) r).getStringResult() : "ok");
    JsResult dismissed = new JsResult(page), declined = new JsResult(page);
    JsPromptResult closed = new JsPromptResult(page);
    assertTrue(chrome.onJsAlert(view, "u", "hello", new JsResult(page)));
    assertEquals("hello", shadowOf(dialog()).getMessage());
    click(DialogInterface.BUTTON_POSITIVE);
    // A confirm dismissed by cancelling its dialog counts as cancelled, the same as the negative
    // button.
    chrome.onJsConfirm(view, "u", "sure?", dismissed);
    dialog().cancel();
    chrome.onJsConfirm(view, "u", "sure?", declined);
    click(DialogInterface.BUTTON_NEGATIVE);
    chrome.onJsConfirm(view, "u", "sure?", new JsResult(page));
    click(DialogInterface.BUTTON_POSITIVE);
    chrome.onJsPrompt(view, "u", "name?", "x", new JsPromptResult(page));
    ((EditText) shadowOf(dialog()).getView()).setText("\t hi there \n");
    // The prompt's answer is trimmed, so "\t hi there \n" reaches the page as "hi there".
    click(DialogInterface.BUTTON_POSITIVE);
    // The negative button cancels a prompt whose default value is null.
    chrome.onJsPrompt(view, "u", "name?", null, closed);
    click(DialogInterface.BUTTON_NEGATIVE);
    assertEquals(List.of("ok", "ok", "hi there"), answers);
    // Every dismissed, declined or closed dialog cancelled its result instead of confirming it.
    for (JsResult cancelled : List.of(dismissed, declined, closed)) assertTrue(shadowOf(cancelled).wasCancelled());
  }

  @Test
  public void webPermissionsAndFileChoicesGoThroughAndroid() {
    RustWebView view = view("main");
    RustWebChromeClient chrome = (RustWebChromeClient) shadowOf(view).getWebChromeClient();
    List<String> page = new ArrayList<>();
    // A permission in host.denied is refused when asked, so the page's audio capture request is
    // denied.
    host.denied.add(Manifest.permission.RECORD_AUDIO);
    chrome.onPermissionRequest(request(page, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
    host.pump(() -> page.size() == 1, 5000);
    host.denied.clear();
    // With the microphone allowed, a request for audio and video is granted.
    chrome.onPermissionRequest(request(page, PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
    host.pump(() -> page.size() == 2, 5000);
    // A video-only request is granted at once, with no pump before the check.
    chrome.onPermissionRequest(request(page, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
    assertEquals(List.of("deny", "grant", "grant"), page);

    List<Object> chosen = new ArrayList<>();
    // The file chooser's callback receives the document URI that host.documents gives for the
    // picked file.
    host.pick = new File("/chosen.txt");
    assertTrue(chrome.onShowFileChooser(view, uris -> chosen.add(uris == null ? null : List.of(uris)), chooser()));
    host.pump(() -> chosen.size() == 1, 5000);
    // With no pick, the callback receives null.
    host.pick = null;
    chrome.onShowFileChooser(view, uris -> chosen.add(uris), chooser());
    host.pump(() -> chosen.size() == 2, 5000);
    assertEquals(Arrays.asList(List.of(host.documents.document(new File("/chosen.txt"))), null), chosen);
  }

  private Host.Answer send(String command, String storePath) throws Exception {
    return host.send(command, new JSONObject().put("storePath", storePath));
  }

  private ServiceInfo service(Class<?> type) throws Exception {
    return host.app.getPackageManager().getServiceInfo(new ComponentName(host.app, type), 0);
  }

  /** Creates a web view and shows it on the activity, as the native core does. */
  private RustWebView view(String id) {
    // The view is created against the activity and shown through setWebView, so its shadow carries
    // the chrome client and the ipc interface.
    RustWebView view = new RustWebView(host.activity, id);
    host.activity.setWebView(view);
    return view;
  }

  private static void idle() {
    // Runs every task queued on the main looper.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static AlertDialog dialog() {
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }

  private static void click(int button) {
    // The click is followed by idle so the dialog's listener runs before the next step.
    dialog().getButton(button).performClick();
    idle();
  }

  private static PermissionRequest request(List<String> page, String... resources) {
    return new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse("https://app"); }
      @Override public String[] getResources() { return resources; }
      // Both answers are appended to the page list; a grant is recorded whatever resources it
      // covers.
      @Override public void grant(String[] granted) { page.add("grant"); }
      @Override public void deny() { page.add("deny"); }
    };
  }

  private static WebChromeClient.FileChooserParams chooser() {
    return new WebChromeClient.FileChooserParams() {
      // A single-file chooser for any type, opened with ACTION_GET_CONTENT.
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    };
  }
}
