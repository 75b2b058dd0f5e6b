/*
 * Routes Activity Result callbacks to listeners held on RustWebChromeClient: kind 0 turns a
 * permission-request map into one granted flag, and any other kind passes an ActivityResult
 * through unchanged. Listeners are read from the client when the result arrives, so the listener
 * set at that moment is the one used, and a null listener drops the result.
 */
package ai.branefen.bellevo;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

// Обёртка лямбд для RustWebChromeClient (регистрация ActivityResult-колбэков).
public final class PermissionResultCallback implements ActivityResultCallback {
    public final int kind;
    public final RustWebChromeClient client;

    public PermissionResultCallback(RustWebChromeClient client, int kind) {
        this.kind = kind;
        this.client = client;
    }

    @Override
    public final void onActivityResult(Object value) {
        switch (this.kind) {
            case 0: {
                Map map = (Map) value;
                if (client.permissionListener != null) {
                    // Разрешение считается выданным, только если выданы все запрошенные права.
                    boolean allGranted = true;
                    for (Object item : map.entrySet()) {
                        Map.Entry entry = (Map.Entry) item;
                        // Unboxing assumes every value is a Boolean; an empty map leaves
                        // allGranted true, and one false entry among several makes it false.
                        if (!(Boolean) entry.getValue()) {
                            allGranted = false;
                        }
                    }
                    RustWebChromeClient.PermissionListener listener = client.permissionListener;
                    listener.onPermissionResult(allGranted);
                }
                return;
            }
            default: {
                ActivityResult data = (ActivityResult) value;
                RustWebChromeClient.ActivityResultListener listener = client.activityResultListener;
                if (listener != null) {
                    listener.onActivityResult(data);
                }
                return;
            }
        }
    }
}
