/*
 * Adds up running time across pauses. startedAt is set only while the timeline runs.
 */
package ai.branefen.bellevo;

public final class RecordingTimeline {
    public Long startedAt;
    public long accumulatedMillis;
    public final ElapsedRealtimeClock clock = ElapsedRealtimeClock.INSTANCE;

    public final void pause() {
        Long l = this.startedAt;
        if (l != null) {
            // A negative clock difference adds 0.
            this.accumulatedMillis = this.accumulatedMillis + Math.max(0L, this.clock.invoke() - l.longValue());
        }
        this.startedAt = null;
    }
}
