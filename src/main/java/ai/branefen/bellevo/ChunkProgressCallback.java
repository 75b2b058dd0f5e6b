/*
 * Each call turns the finished chunk set and loaded count into a ChunkSetUpdate and hands it to
 * NativeUploadRunner.stageRecord with the seven values captured at construction. The returned
 * record goes through NativeUploadQueue.toPublicView to onProgress.
 */
package ai.branefen.bellevo;

import java.io.File;
import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

/**
 * Progress callback. It receives the finished chunks and the loaded count and writes them through
 * stageRecord under the captured epoch, stamp and owner. It then reports the saved record to
 * onProgress.
 */
final class ChunkProgressCallback extends Lambda implements Function2 {
    public final long epoch;
    public final long stamp;
    public final Function1 onProgress;
    public final File file;
    public final String id;
    public final AtomicBoolean running;
    public final NativeUploadRunner.Owner owner;

    public ChunkProgressCallback(long epoch, long stamp, Function1 onProgress, File file, String str, AtomicBoolean atomicBoolean, NativeUploadRunner.Owner owner) {
        super(2);
        this.onProgress = onProgress;
        this.file = file;
        this.id = str;
        this.running = atomicBoolean;
        this.owner = owner;
        this.epoch = epoch;
        this.stamp = stamp;
    }

    @Override
    public final Object invoke(Object serializable, Object obj) {
        // The first argument must be a Set, or this cast throws ClassCastException.
        Set set = (Set) serializable;
        // Any Number is accepted, and longValue truncates a fractional count: 2.9 becomes 2.
        long longValue = ((Number) obj).longValue();
        ChunkSetUpdate runnerFlag = new ChunkSetUpdate(set, longValue);
        // The chunk data reaches stageRecord only inside the ChunkSetUpdate, which writes the
        // sorted uploadedChunks array and loaded when it is invoked.
        JSONObject record = NativeUploadRunner.stageRecord(this.epoch, this.stamp, this.owner, this.file, this.id, this.running, runnerFlag);
        // onProgress runs only after stageRecord returns, so the listener gets that returned
        // record in its public view.
        this.onProgress.invoke(NativeUploadQueue.toPublicView(this.file, record));
        return Unit.INSTANCE;
    }
}
