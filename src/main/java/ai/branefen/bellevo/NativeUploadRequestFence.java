package ai.branefen.bellevo;

// Runs the request callback at most once.
public final class NativeUploadRequestFence {
    public boolean fired;
    public final Object lock = new Object();

    /**
     * The flag is set before the callback runs, so a throwing callback never runs again.
     */
    public final void runOnce(r3.a_2 action) {
        synchronized (this.lock) {
            if (!this.fired) {
                this.fired = true;
                ((NativeUploadRunner$upload$request$3) action).a();
            }
        }
    }
}
