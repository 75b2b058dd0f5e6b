/*
 * Handles each progress update of a background task. It stores the latest task record in the
 * shared reference, then reposts the notification under id 6041, unless a stop was requested or
 * notifications are not allowed.
 */
package ai.branefen.bellevo;

import android.app.NotificationManager;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

final class UploadProgressCallback extends Lambda<Unit> implements Function1<JSONObject, Unit> {
    public final AtomicBoolean $stopRequested;
    public final Ref.ObjectRef $backgroundUpload;
    public final NativeUploadJobService this$0;

    public UploadProgressCallback(Ref.ObjectRef backgroundUpload, AtomicBoolean stopRequested, NativeUploadJobService service) {
        super(1);
        this.$backgroundUpload = backgroundUpload;
        this.$stopRequested = stopRequested;
        this.this$0 = service;
    }

    @Override
    public final Unit invoke(JSONObject task) {
        // Stored before the notification checks, so the latest state is kept even when nothing is
        // shown.
        this.$backgroundUpload.element = task;
        if (!this.$stopRequested.get() && NativeUploadScheduler.canPostNotifications(this.this$0)) {
            this.this$0.getSystemService(NotificationManager.class).notify(6041, NativeUploadScheduler.buildNotification(this.this$0, task, false));
        }
        return Unit.INSTANCE;
    }
}
