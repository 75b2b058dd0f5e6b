package ai.branefen.bellevo;

import C1.p_2;

import java.io.File;
import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Progress callback. It receives the finished chunks and the loaded count and writes them through
 * updateRecord under the captured epoch and stamp. It then reports the saved record to onProgress.
 */
final class NativeUploadRunner$run$result$2 extends D1.i implements p_2 {
    public final long epoch;
    public final long stamp;
    public final C1.l_2 onProgress;
    public final File file;
    public final String id;
    public final AtomicBoolean running;

    public NativeUploadRunner$run$result$2(long epoch, long stamp, C1.l_2 onProgress, File file, String str, AtomicBoolean atomicBoolean) {
        super(2);
        this.onProgress = onProgress;
        this.file = file;
        this.id = str;
        this.running = atomicBoolean;
        this.epoch = epoch;
        this.stamp = stamp;
    }

    @Override
    public final Object d(Serializable serializable, Object obj) {
        Set set = (Set) serializable;
        long longValue = ((Number) obj).longValue();
        NativeUploadRunner$run$result$2$current$1 runnerFlag = new NativeUploadRunner$run$result$2$current$1(set, longValue);
        JSONObject record = NativeUploadRunner.updateRecord(this.epoch, this.stamp, runnerFlag, this.file, this.id, this.running);
        ((C1.l_2) this.onProgress).c(NativeUploadQueue.toPublicView(record));
        return s1.d_2.c;
    }
}
