/*
 * A zero-argument function that does nothing and returns Unit; INSTANCE lets callers pass a no-op
 * callback without allocating one.
 */
package ai.branefen.bellevo;

final class NoAction extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public static final NoAction INSTANCE = new NoAction(0);

    @Override // kotlin.jvm.functions.Function0
    public final kotlin.Unit invoke() {
        return kotlin.Unit.INSTANCE;
    }

    public NoAction(int i) {
        super(i);
    }
}
