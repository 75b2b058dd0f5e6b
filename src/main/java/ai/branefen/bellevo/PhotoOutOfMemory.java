/*
 * Failure path for a recording photo that ran out of memory. It rejects the invoke with a fixed
 * error code, then deletes the handle's photo files through
 * NativeRecordingPhotos.deletePhotoFiles.
 */
package ai.branefen.bellevo;

/**
 * Reports that memory ran out for the photo. The cleanup in finally runs even if reporting throws.
 */
final class PhotoOutOfMemory extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final app.tauri.plugin.Invoke invoke;
    public final NativeMediaPlugin plugin;
    public final java.io.File file;
    public final String handle;

    @Override // kotlin.jvm.functions.Function0
    public final kotlin.Unit invoke() {
        // The handle, file and activity are read into locals before the try, so the finally block
        // deletes with these same values.
        String str = this.handle;
        java.io.File file = this.file;
        android.app.Activity activity = this.plugin.activity;
        try {
            this.invoke.reject("recording_photo_memory_unavailable");
            return kotlin.Unit.INSTANCE;
        } finally {
            // Runs after the reject whether or not the reject throws. An exception thrown here
            // replaces any exception thrown by the reject.
            NativeRecordingPhotos.deletePhotoFiles(activity, file, str);
        }
    }

    public PhotoOutOfMemory(app.tauri.plugin.Invoke invoke, NativeMediaPlugin nativeMediaPlugin, java.io.File file, String str) {
        super(0);
        this.invoke = invoke;
        this.plugin = nativeMediaPlugin;
        this.file = file;
        this.handle = str;
    }
}
