package ai.branefen.bellevo;

final class NativeMediaPlugin$processRecordingPhoto$1 extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * A stateless no-op returning unit, so one shared instance serves every caller.
     */
    public static final NativeMediaPlugin$processRecordingPhoto$1 INSTANCE = new NativeMediaPlugin$processRecordingPhoto$1(0);

    @Override // kotlin.jvm.functions.Function0
    public final kotlin.Unit invoke() {
        return kotlin.Unit.INSTANCE;
    }

    public NativeMediaPlugin$processRecordingPhoto$1(int i) {
        super(i);
    }
}
