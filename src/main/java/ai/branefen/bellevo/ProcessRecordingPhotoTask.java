package ai.branefen.bellevo;

import app.tauri.plugin.Invoke;

import java.io.File;

import org.json.JSONObject;

/**
 * Worker job that runs prepare, then compresses the photo. Each outcome goes back through
 * runOnMainThread with its own runnable.
 */
public final class ProcessRecordingPhotoTask implements Runnable {
    public final Invoke invoke;
    public final String label;
    public final NativeMediaPlugin plugin;
    public final C1.a_2 task;
    public final File file;
    public final String fileName;

    public ProcessRecordingPhotoTask(C1.a_2 prepare, NativeMediaPlugin plugin, File file, String fileName, String label, Invoke invoke) {
        this.task = prepare;
        this.plugin = plugin;
        this.file = file;
        this.fileName = fileName;
        this.label = label;
        this.invoke = invoke;
    }

    @Override
    public final void run() {
        File file = this.file;
        String fileName = this.fileName;
        NativeMediaPlugin plugin = this.plugin;
        String label = this.label;
        Invoke invoke = this.invoke;
        C1.a_2 prepare = this.task;
        try {
            // If prepare throws, compression never runs and the failure runnable gets that
            // exception.
            prepare.a();
            String tag = NativeRecordingPhotos.TAG;
            JSONObject result = NativeRecordingPhotos.compressRecordingPhoto(plugin.activity, file, fileName, label);
            plugin.runOnMainThread(invoke, new NativeMediaPlugin$processRecordingPhoto$2$1(file, fileName, invoke, plugin, result, label));
        } catch (Exception e) {
            plugin.runOnMainThread(invoke, new NativeMediaPlugin$processRecordingPhoto$2$2(file, fileName, invoke, e, plugin, label));
        } catch (OutOfMemoryError e) {
            plugin.runOnMainThread(invoke, new NativeMediaPlugin$processRecordingPhoto$2$3(invoke, plugin, file, label));
        }
    }
}
