/*
 * Each invoke repeats the same call with the stored arguments, because every field is final and
 * set only in the constructor; the result comes back untyped as Object.
 */
package ai.branefen.bellevo;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Deferred call to NativeUploadRunner.prepareRecord with the captured file, id, running flag,
 * owner, epoch and stamp. Nothing runs until invoke() is called.
 */
final class PrepareRecordCall extends Lambda implements Function0 {
    public final File file;
    public final String id;
    /**
     * The flag is kept by reference, so prepareRecord sees changes made by any other holder of it.
     */
    public final AtomicBoolean running;
    public final NativeUploadRunner.Owner owner;
    public final long epoch;
    public final long stamp;

    /**
     * super(0) gives arity zero, matching Function0, whose invoke takes no arguments.
     */
    public PrepareRecordCall(File file, String str, AtomicBoolean atomicBoolean, NativeUploadRunner.Owner owner, long epoch, long stamp) {
        super(0);
        this.file = file;
        this.id = str;
        this.running = atomicBoolean;
        this.owner = owner;
        this.epoch = epoch;
        this.stamp = stamp;
    }

    @Override
    public final Object invoke() {
        long epoch = this.epoch;
        long stamp = this.stamp;
        return NativeUploadRunner.prepareRecord(this.file, this.id, this.running, this.owner, epoch, stamp);
    }
}
