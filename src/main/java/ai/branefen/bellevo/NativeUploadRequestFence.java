/*
 * A single flag, checked and set under the instance's own lock, lets only the first runOnce call
 * invoke its action, and concurrent callers block until it returns.
 */
package ai.branefen.bellevo;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// Runs the request callback at most once.
public final class NativeUploadRequestFence {
    public boolean fired;
    public final Object lock = new Object();

    public final void runOnce(Function0<Unit> action) {
        synchronized (this.lock) {
            if (!this.fired) {
                this.fired = true;
                action.invoke();
            }
        }
    }
}
