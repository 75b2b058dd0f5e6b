/*
 * A zero-argument Kotlin function whose invoke always throws
 * IllegalStateException("folder_source_unavailable").
 */
package ai.branefen.bellevo;

final class SourceUnavailable extends kotlin.jvm.internal.Lambda<Object> implements kotlin.jvm.functions.Function0<Object> {
    protected SourceUnavailable() {
        super(0);
    }

    public final Object invoke() {
        throw new IllegalStateException("folder_source_unavailable");
    }
}
