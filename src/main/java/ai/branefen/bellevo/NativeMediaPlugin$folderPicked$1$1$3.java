package ai.branefen.bellevo;

/**
 * Reports the fixed code "folder_storage_unavailable". The picker flag is cleared in finally, even
 * if that throws.
 */
final class NativeMediaPlugin$folderPicked$1$1$3 extends runtime.LambdaBase implements functions.Preparable {
    public final app.tauri.plugin.Invoke invoke;
    public final NativeMediaPlugin plugin;

    public NativeMediaPlugin$folderPicked$1$1$3(NativeMediaPlugin nativeMediaPlugin, app.tauri.plugin.Invoke invoke) {
        super(0);
        this.invoke = invoke;
        this.plugin = nativeMediaPlugin;
    }

    @Override // functions.Preparable
    public final Object invoke() {
        try {
            this.invoke.c("folder_storage_unavailable");
            return base.UnitResult.INSTANCE;
        } finally {
            this.plugin.folderPickerActive = false;
        }
    }
}
