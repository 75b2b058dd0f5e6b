package ai.branefen.bellevo;

import android.app.Activity;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

/**
 * Runs for an upload request. It asks for notification permission first when it can, and otherwise
 * shows the notification and resolves.
 */
final class EnqueueUploadCompletion extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final NativeMediaPlugin plugin;
    public final app.tauri.plugin.Invoke invoke;
    public final org.json.JSONObject object;

    @Override // kotlin.jvm.functions.Function0
    public final kotlin.Unit invoke() {
        Activity activity = this.plugin.activity;
        int i = android.os.Build.VERSION.SDK_INT;
        app.tauri.plugin.Invoke invoke = this.invoke;
        org.json.JSONObject jSONObject = this.object;
        NativeMediaPlugin nativeMediaPlugin = this.plugin;
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, or once it is
        // granted, the work goes ahead directly.
        if (i >= android.os.Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // The notification permission is only requested while the activity is in the foreground.
            Lifecycle.State state = null;
            // If the activity is not a LifecycleOwner, or it reports no state, no request is made and the
            // work continues without the permission.
            LifecycleOwner owner = activity instanceof LifecycleOwner ? (LifecycleOwner) activity : null;
            if (owner != null) {
                Lifecycle lifecycle = owner.getLifecycle();
                state = lifecycle != null ? lifecycle.getCurrentState() : null;
            }
            if (state != null && state.compareTo(Lifecycle.State.RESUMED) >= 0) {
                // On this path nothing is shown and the invoke is not resolved here.
                nativeMediaPlugin.requestPermissionForAliases(new String[]{"notifications"}, invoke, "uploadPermissionResult");
                return kotlin.Unit.INSTANCE;
            }
        }
        NativeUploadScheduler.runInBackground(activity);
        NativeMediaPlugin.resolveInvoke(invoke, jSONObject);
        return kotlin.Unit.INSTANCE;
    }

    public EnqueueUploadCompletion(NativeMediaPlugin nativeMediaPlugin, app.tauri.plugin.Invoke invoke, org.json.JSONObject jSONObject) {
        super(0);
        this.plugin = nativeMediaPlugin;
        this.invoke = invoke;
        this.object = jSONObject;
    }
}
