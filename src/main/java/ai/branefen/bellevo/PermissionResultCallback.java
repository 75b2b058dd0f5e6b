package ai.branefen.bellevo;

import activityresult.ResultCallback;
import activityresult.ResultData;

import java.util.Map;

// Обёртка лямбд для RustWebChromeClient (регистрация ActivityResult-колбэков).
public final class PermissionResultCallback implements ResultCallback {
    public final int kind;
    public final RustWebChromeClient client;

    public PermissionResultCallback(RustWebChromeClient client, int kind) {
        this.kind = kind;
        this.client = client;
    }

    @Override
    public final void onResult(Object value) {
        switch (this.kind) {
            case 0: {
                // Maps each requested permission to whether it was granted. An empty map counts as
                // all granted.
                Map map = (Map) value;
                // With no listener set, the result is dropped.
                if (client.permissionListener != null) {
                    // Разрешение считается выданным, только если выданы все запрошенные права.
                    boolean allGranted = true;
                    for (Object item : map.entrySet()) {
                        Map.Entry entry = (Map.Entry) item;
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
                ResultData data = (ResultData) value;
                // The activity result is forwarded only while a listener is set, and is otherwise
                // lost.
                RustWebChromeClient.ActivityResultListener listener = client.activityResultListener;
                if (listener != null) {
                    listener.onActivityResult(data);
                }
                return;
            }
        }
    }
}
