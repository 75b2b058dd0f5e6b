package ai.branefen.bellevo;

final class NativeMediaPlugin$processRecordingPhoto$1 extends runtime.LambdaBase implements functions.Preparable {
    /**
     * A stateless no-op returning unit, so one shared instance serves every caller.
     */
    public static final NativeMediaPlugin$processRecordingPhoto$1 INSTANCE = new NativeMediaPlugin$processRecordingPhoto$1(0);

    @Override // functions.Preparable
    public final Object invoke() {
        return base.UnitResult.INSTANCE;
    }

    public NativeMediaPlugin$processRecordingPhoto$1(int i) {
        super(i);
    }
}
