/*
 * Receives a result through an Android ResultReceiver and settles the stored plugin call. It first
 * clears the plugin's startPending flag. On result code 0 it resolves the call with the bundle's
 * "record" text parsed as JSON; on any other code it rejects the call with the bundle's error
 * text.
 */
package ai.branefen.bellevo;

public final class RecordingStartReceiver extends android.os.ResultReceiver {
    public final NativeMediaPlugin plugin;
    public final app.tauri.plugin.Invoke invoke;

    public RecordingStartReceiver(NativeMediaPlugin nativeMediaPlugin, app.tauri.plugin.Invoke invoke, android.os.Handler handler) {
        super(handler);
        this.plugin = nativeMediaPlugin;
        this.invoke = invoke;
    }

    @Override // android.os.ResultReceiver
    public final void onReceiveResult(int i, android.os.Bundle bundle) {
        try {
            // Cleared before either outcome, so the flag is reset even when parsing the record
            // below throws.
            this.plugin.startPending = false;
            if (i == 0) {
                String string = bundle != null ? bundle.getString("record") : null;
                // A missing bundle or record resolves with null rather than failing.
                NativeMediaPlugin.resolveInvoke(this.invoke, string != null ? new org.json.JSONObject(string) : null);
                return;
            }
            String string2 = bundle != null ? bundle.getString("error") : null;
            if (string2 == null) {
                // Fallback reason when a non-zero result carries no error text.
                string2 = "recording_start_failed";
            }
            this.invoke.reject(string2);
        } catch (Throwable undeclared) {
            // A malformed record's JSONException propagates unchanged.
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
