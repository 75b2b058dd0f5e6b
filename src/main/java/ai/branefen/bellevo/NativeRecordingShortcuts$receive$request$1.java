package ai.branefen.bellevo;

import java.util.UUID;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Each call returns a new random UUID in its standard 36-character string form.
 */
final class NativeRecordingShortcuts$receive$request$1 extends Lambda<String> implements Function0<String> {
    public static final NativeRecordingShortcuts$receive$request$1 INSTANCE = new NativeRecordingShortcuts$receive$request$1(0);

    public NativeRecordingShortcuts$receive$request$1(int arity) {
        super(arity);
    }

    @Override
    public final String invoke() {
        String uuid = UUID.randomUUID().toString();
        return uuid;
    }
}
