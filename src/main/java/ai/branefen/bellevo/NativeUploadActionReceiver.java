/*
 * On the pause broadcast with an id extra, validates the id, loads the task record under
 * NativeUploadQueue.lock, and applies a pause control carrying the task's destination and vaultId.
 * After releasing the lock it cancels running work for that id and schedules the upload job again.
 * Any exception is swallowed, so a bad broadcast has no effect.
 */
package ai.branefen.bellevo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/** Handles the pause action for a native upload task. */
public final class NativeUploadActionReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String id;
        JSONObject payload;
        try {
            if (Intrinsics.areEqual(intent.getAction(), "ai.branefen.bellevo.UPLOAD_PAUSE") && (id = intent.getStringExtra("id")) != null) {
                NativeMediaFiles.requireUuid(id);
                File dir = NativeUploadQueue.storeDir(context);
                synchronized (NativeUploadQueue.lock) {
                    JSONObject task = NativeUploadQueue.loadRecord(dir, id);
                    payload = new JSONObject().put("id", id).put("destination", task.getString("destination")).put("vaultId", task.getString("vaultId"));
                    NativeUploadQueue.applyControl(dir, "pause", payload);
                }
                NativeUploadRunner.cancelMatching(id, null, null);
                NativeUploadScheduler.scheduleUploadJob(context);
            }
        } catch (Exception exception) {
        }
    }
}
