/*
 * Completes a photo capture after processing succeeds. If the recording draft was cancelled in the
 * meantime, the invoke is resolved with no data. Otherwise the photo draft is committed with the
 * result JSON, and the invoke is resolved with that JSON. On both paths, including a failure, the
 * handle's photo files are deleted afterwards and any error is rethrown unchanged.
 */
package ai.branefen.bellevo;

final class PhotoProcessed extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final java.io.File file;
    public final String recordingId;
    public final app.tauri.plugin.Invoke invoke;
    public final NativeMediaPlugin plugin;
    public final org.json.JSONObject object;
    public final String handle;

    @Override // kotlin.jvm.functions.Function0
    public final kotlin.Unit invoke() {
        try {
            boolean isCancelled;
            String str = this.handle;
            String str2 = this.recordingId;
            android.app.Activity activity = this.plugin.activity;
            java.io.File file = this.file;
            try {
                // Checked here, after processing, so a cancel made during processing takes
                // precedence over committing.
                isCancelled = NativeRecordingDrafts.isCancelled(this.file, this.recordingId);
                app.tauri.plugin.Invoke invoke = this.invoke;
                org.json.JSONObject jSONObject = this.object;
                // A cancelled draft gets an empty resolve rather than a rejection.
                if (isCancelled) {
                    invoke.resolve();
                } else {
                    // Committed before resolving, so the caller is answered only once the draft
                    // holds the photo; if the commit throws, the invoke is not resolved here.
                    NativeRecordingPhotos.commitPhotoDraft(file, str2, jSONObject);
                    NativeMediaPlugin.resolveInvoke(invoke, jSONObject);
                }
            } catch (Throwable th) {
                // The failure path also deletes the handle's photo files before the error goes on.
                NativeRecordingPhotos.deletePhotoFiles(activity, file, str);
                throw th;
            }
            // The success path deletes them too, so each call runs deletePhotoFiles on exactly one
            // of the two paths.
            NativeRecordingPhotos.deletePhotoFiles(activity, file, str);
            return kotlin.Unit.INSTANCE;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public PhotoProcessed(java.io.File file, String str, app.tauri.plugin.Invoke invoke, NativeMediaPlugin nativeMediaPlugin, org.json.JSONObject jSONObject, String str2) {
        super(0);
        this.file = file;
        this.recordingId = str;
        this.invoke = invoke;
        this.plugin = nativeMediaPlugin;
        this.object = jSONObject;
        this.handle = str2;
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
