/*
 * A zero-argument Kotlin function object whose invoke does nothing and returns Unit.INSTANCE.
 */
package ai.branefen.bellevo;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CompletedResult extends Lambda implements Function0 {
    protected CompletedResult() {
        super(0);
    }

    public final Object invoke() {
        return Unit.INSTANCE;
    }
}
