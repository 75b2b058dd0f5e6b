package ai.branefen.bellevo;

/**
 * Reports that memory ran out for the photo. The cleanup in finally runs even if reporting throws.
 */
final class NativeMediaPlugin$processRecordingPhoto$2$3 extends runtime.LambdaBase implements functions.Preparable {
    public final app.tauri.plugin.Invoke invoke;
    public final NativeMediaPlugin plugin;
    public final java.io.File file;
    public final String handle;

    @Override // functions.Preparable
    public final Object invoke() {
        String str = this.handle;
        java.io.File file = this.file;
        android.app.Activity activity = this.plugin.activity;
        try {
            this.invoke.c("recording_photo_memory_unavailable");
            return base.UnitResult.INSTANCE;
        } finally {
            String str2 = NativeRecordingPhotos.tag;
            NativeRecordingPhotos.cleanup(activity, file, str);
        }
    }

    public NativeMediaPlugin$processRecordingPhoto$2$3(app.tauri.plugin.Invoke invoke, NativeMediaPlugin nativeMediaPlugin, java.io.File file, String str) {
        super(0);
        this.invoke = invoke;
        this.plugin = nativeMediaPlugin;
        this.file = file;
        this.handle = str;
    }
}
