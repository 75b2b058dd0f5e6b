/*
 * A zero-argument Kotlin function that returns whether the current thread's interrupt flag is set,
 * without clearing it. This matches the Boolean result checkCancelled expects.
 */
package ai.branefen.bellevo;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class InterruptCheck extends Lambda implements Function0 {
    static {
        new InterruptCheck(0);
    }

    @Override
    public final Object invoke() {
        return Boolean.valueOf(Thread.currentThread().isInterrupted());
    }

    public InterruptCheck(int arity) {
        super(arity);
    }
}
