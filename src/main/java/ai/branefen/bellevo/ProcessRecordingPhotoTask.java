/*
 * Worker job that runs a preparation step, then compresses a recording photo and sends the outcome
 * back through the plugin's runOnUi. Success, an Exception, and an OutOfMemoryError are each sent
 * back as their own runnable, built from the same file, name, label and invoke.
 */
package ai.branefen.bellevo;

import app.tauri.plugin.Invoke;

import java.io.File;

import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

/**
 * Worker job that runs prepare, then compresses the photo. Each outcome goes back through
 * runOnUi with its own runnable.
 */
public final class ProcessRecordingPhotoTask implements Runnable {
    public final Invoke invoke;
    public final String label;
    public final NativeMediaPlugin plugin;
    public final Function0 task;
    public final File file;
    public final String fileName;

    public ProcessRecordingPhotoTask(Function0 prepare, NativeMediaPlugin plugin, File file, String fileName, String label, Invoke invoke) {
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
        Function0 prepare = this.task;
        try {
            // If prepare throws, compression is skipped and the failure runnable is posted
            // instead.
            prepare.invoke();
            JSONObject result = NativeRecordingPhotos.compressRecordingPhoto(plugin.activity, file, fileName, label);
            plugin.runOnUi(invoke, new PhotoProcessed(file, fileName, invoke, plugin, result, label));
        } catch (Exception e) {
            plugin.runOnUi(invoke, new PhotoProcessingFailed(file, fileName, invoke, e, plugin, label));
        } catch (OutOfMemoryError e) {
            plugin.runOnUi(invoke, new PhotoOutOfMemory(invoke, plugin, file, label));
        }
    }
}
