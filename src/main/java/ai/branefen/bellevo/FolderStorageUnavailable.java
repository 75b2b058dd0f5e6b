/*
 * Ends a folder pick with the fixed error code folder_storage_unavailable and releases the
 * plugin's picker flag.
 */
package ai.branefen.bellevo;

final class FolderStorageUnavailable extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final app.tauri.plugin.Invoke invoke;
    public final NativeMediaPlugin plugin;

    public FolderStorageUnavailable(NativeMediaPlugin nativeMediaPlugin, app.tauri.plugin.Invoke invoke) {
        super(0);
        this.invoke = invoke;
        this.plugin = nativeMediaPlugin;
    }

    @Override // kotlin.jvm.functions.Function0
    public final kotlin.Unit invoke() {
        try {
            // The error code is fixed here rather than passed in by the caller.
            this.invoke.reject("folder_storage_unavailable");
            return kotlin.Unit.INSTANCE;
        } finally {
            // Cleared in finally, so the flag resets whether or not reject throws.
            this.plugin.folderPickerActive = false;
        }
    }
}
