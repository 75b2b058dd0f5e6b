/*
 * Answers a photo capture whose processing threw. A cancelled draft resolves the invoke with no
 * data. Otherwise the invoke is rejected with an error code derived from the exception. Either
 * way, the handle's photo files are deleted afterwards, even when the answer itself throws.
 */
package ai.branefen.bellevo;

final class PhotoProcessingFailed extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final java.io.File file;
    public final String recordingId;
    public final app.tauri.plugin.Invoke invoke;
    public final Exception error;
    public final NativeMediaPlugin plugin;
    public final String handle;

    @Override // kotlin.jvm.functions.Function0
    public final kotlin.Unit invoke() {
        try {
            String str = this.handle;
            android.app.Activity activity = this.plugin.activity;
            java.io.File file = this.file;
            try {
                // Cancellation is checked first, so any failure after a cancel is answered with a
                // plain resolve and not reported as an error.
                boolean isCancelled = NativeRecordingDrafts.isCancelled(this.file, this.recordingId);
                app.tauri.plugin.Invoke invoke = this.invoke;
                Exception exc = this.error;
                if (isCancelled) {
                    invoke.resolve();
                } else {
                    // Only short snake_case messages are passed on as error codes.
                    String str2 = "recording_photo_unavailable";
                    // A SecurityException always maps to recording_photo_permission_required,
                    // whatever its message says.
                    if (!(exc instanceof SecurityException)) {
                        String message = exc.getMessage();
                        if (message != null) {
                            // The message is used as the error code only if it consists entirely
                            // of 1 to 100 lowercase letters or underscores. For example,
                            // "recording_photo_too_large" passes as is, while "File not found" or
                            // a null message falls back to recording_photo_unavailable.
                            java.util.regex.Pattern compile = java.util.regex.Pattern.compile("[a-z_]{1,100}");
                            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
                            // matches() requires the entire message to fit the pattern, not just a
                            // part of it.
                            if (!compile.matcher(message).matches()) {
                                message = null;
                            }
                            str2 = message == null ? "recording_photo_unavailable" : message;
                        }
                    } else {
                        str2 = "recording_photo_permission_required";
                    }
                    invoke.reject(str2);
                }
            } catch (Throwable th) {
                // Cleanup also runs on this path, so a throwing reject still removes the photo
                // files before the error propagates.
                NativeRecordingPhotos.deletePhotoFiles(activity, file, str);
                throw th;
            }
            NativeRecordingPhotos.deletePhotoFiles(activity, file, str);
            return kotlin.Unit.INSTANCE;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public PhotoProcessingFailed(java.io.File file, String str, app.tauri.plugin.Invoke invoke, Exception exc, NativeMediaPlugin nativeMediaPlugin, String str2) {
        super(0);
        this.file = file;
        this.recordingId = str;
        this.invoke = invoke;
        this.error = exc;
        this.plugin = nativeMediaPlugin;
        this.handle = str2;
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
