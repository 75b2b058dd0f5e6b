/*
 * Finishes a folder pick successfully by resolving the invoke with the prepared JSON, then clears
 * the plugin's folderPickerActive flag.
 */
package ai.branefen.bellevo;

final class FolderPickResolution extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final NativeMediaPlugin plugin;
    public final app.tauri.plugin.Invoke invoke;
    public final org.json.JSONObject object;

    @Override // kotlin.jvm.functions.Function0
    public final kotlin.Unit invoke() {
        try {
            NativeMediaPlugin.resolveInvoke(this.invoke, this.object);
            return kotlin.Unit.INSTANCE;
        } finally {
            // Placed in finally, so a throw from resolveInvoke cannot leave the picker flag set.
            this.plugin.folderPickerActive = false;
        }
    }

    public FolderPickResolution(NativeMediaPlugin nativeMediaPlugin, app.tauri.plugin.Invoke invoke, org.json.JSONObject jSONObject) {
        super(0);
        this.plugin = nativeMediaPlugin;
        this.invoke = invoke;
        this.object = jSONObject;
    }
}
