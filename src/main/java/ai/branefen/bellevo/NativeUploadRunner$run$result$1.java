package ai.branefen.bellevo;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Deferred call to NativeUploadRunner.live with the captured file, id, running flag, epoch and
 * stamp. Nothing runs until a() is invoked.
 */
final class NativeUploadRunner$run$result$1 extends D1.f_2 implements C1.a_2 {
    public final File file;
    public final String id;
    public final AtomicBoolean running;
    public final long epoch;
    public final long stamp;

    public NativeUploadRunner$run$result$1(File file, String str, AtomicBoolean atomicBoolean, long epoch, long stamp) {
        super(D1.b_2.d, D1.g_2.class, "live", "run$live(Ljava/io/File;Ljava/lang/String;Ljava/util/concurrent/atomic/AtomicBoolean;JJ)Lorg/json/JSONObject;");
        this.file = file;
        this.id = str;
        this.running = atomicBoolean;
        this.epoch = epoch;
        this.stamp = stamp;
    }

    @Override
    public final Object a() {
        long epoch = this.epoch;
        long stamp = this.stamp;
        return NativeUploadRunner.live(this.file, this.id, this.running, epoch, stamp);
    }
}
