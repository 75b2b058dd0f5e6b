package ai.branefen.bellevo;

// Reports whether the import was interrupted or ran out of time.
final class ImportStopCheck extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final long startNanos;

    @Override
    public final Object invoke() {
        // Same rule as checkCancelled, but returns a flag instead of throwing. 1,800,000,000,000
        // ns is 30 minutes.
        return Boolean.valueOf(Thread.currentThread().isInterrupted() || System.nanoTime() - startNanos > 1800000000000L);
    }

    public ImportStopCheck(long startNanos) {
        super(0);
        this.startNanos = startNanos;
    }
}
