package ai.branefen.bellevo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.bellevo.task.TaskRunnable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The share inbox. Each stream of a SEND or SEND_MULTIPLE intent is imported into the store by the
 * share import (TaskRunnable kind 2), which keeps its state in {@code <shareId>.shared.json}:
 * importing, then ready or failed.
 */
public final class NativeMediaInbox {
    // One thread, so shared streams are imported one at a time in the order they arrived.
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Share ids whose import is running in this process. sharedFiles marks a share still
     * "importing" that is not in here as failed, since its import can no longer finish.
     */
    public static final ConcurrentHashMap.KeySetView<String, Boolean> activeImports = ConcurrentHashMap.newKeySet();

    /**
     * Called by MainActivity for every launch and new intent. Intents other than SEND and
     * SEND_MULTIPLE, and shares without a stream, are ignored.
     */
    public static void enqueue(Context context, Intent intent) {
        if (intent == null) return;
        List<Uri> streams = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) streams.add(stream);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) {
                for (Uri stream : list) if (stream != null) streams.add(stream);
            }
        } else {
            return;
        }
        Context appContext = context.getApplicationContext();
        for (Uri stream : streams) executor.execute(new TaskRunnable(2, appContext, stream));
    }
}
