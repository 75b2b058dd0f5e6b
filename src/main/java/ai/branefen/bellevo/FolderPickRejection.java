package ai.branefen.bellevo;

/**
 * Rejects the invoke with the error code it is given. The picker flag is cleared in finally, even if
 * that call throws.
 */
final class FolderPickRejection extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final app.tauri.plugin.Invoke invoke;
    public final String code;
    public final NativeMediaPlugin plugin;

    @Override // kotlin.jvm.functions.Function0
    public final kotlin.Unit invoke() {
        try {
            this.invoke.reject(this.code);
            return kotlin.Unit.INSTANCE;
        } finally {
            this.plugin.folderPickerActive = false;
        }
    }

    public FolderPickRejection(app.tauri.plugin.Invoke invoke, String code, NativeMediaPlugin nativeMediaPlugin) {
        super(0);
        this.invoke = invoke;
        this.code = code;
        this.plugin = nativeMediaPlugin;
    }
}
