package ai.branefen.bellevo;

import android.app.Activity;

import util.PermissionChecks;

/**
 * Runs for a download request. It asks for notification permission first when it can, and
 * otherwise schedules and resolves.
 */
final class NativeMediaPlugin$enqueueDownload$1$1 extends runtime.LambdaBase implements functions.Preparable {
    public final NativeMediaPlugin plugin;
    public final app.tauri.plugin.Invoke invoke;
    public final org.json.JSONObject object;

    @Override // functions.Preparable
    public final Object invoke() {
        Activity activity = this.plugin.activity;
        int i = android.os.Build.VERSION.SDK_INT;
        app.tauri.plugin.Invoke invoke = this.invoke;
        org.json.JSONObject jSONObject = this.object;
        NativeMediaPlugin nativeMediaPlugin = this.plugin;
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, or once it is
        // granted (0), scheduling goes ahead directly.
        if (i >= 33 && PermissionChecks.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != 0) {
            // The notification permission is only requested while the activity is in the foreground.
            androidx.lifecycle.p_2 pVar = null;
            // If the activity is not a u_2, or it reports no state, no request is made and the
            // work continues without the permission.
            androidx.lifecycle.u_2 u_2Var = activity instanceof androidx.lifecycle.u_2 ? (androidx.lifecycle.u_2) activity : null;
            if (u_2Var != null) {
                androidx.lifecycle.w_2 e5 = u_2Var.e();
                pVar = e5 != null ? e5.c : null;
            }
            if (pVar != null && pVar.compareTo(androidx.lifecycle.p_2.RESUMED) >= 0) {
                // On this path nothing is scheduled and the invoke is not resolved here.
                nativeMediaPlugin.d(new String[]{"notifications"}, invoke, "downloadPermissionResult");
                return base.UnitResult.INSTANCE;
            }
        }
        NativeDownloadScheduler.blockInBackground(activity);
        NativeMediaPlugin.resolveInvoke(invoke, jSONObject);
        return base.UnitResult.INSTANCE;
    }

    public NativeMediaPlugin$enqueueDownload$1$1(NativeMediaPlugin nativeMediaPlugin, app.tauri.plugin.Invoke invoke, org.json.JSONObject jSONObject) {
        super(0);
        this.plugin = nativeMediaPlugin;
        this.invoke = invoke;
        this.object = jSONObject;
    }
}
