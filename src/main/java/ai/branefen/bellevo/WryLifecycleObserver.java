/*
 * Forwards lifecycle events to the static Rust methods: onCreate calls Rust.create and then
 * Rust.wryCreate, in that order, while start, resume, pause and stop each map to one call. A
 * single shared instance is exposed for registration.
 */
package ai.branefen.bellevo;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public final class WryLifecycleObserver implements DefaultLifecycleObserver {

  public static final WryLifecycleObserver instance = new WryLifecycleObserver();

  @Override
  public final void onCreate(LifecycleOwner owner) {
    Rust.create();
    Rust.wryCreate();
  }

  @Override
  public final void onStart(LifecycleOwner owner) {
    Rust.start();
  }

  @Override
  public final void onResume(LifecycleOwner owner) {
    Rust.resume();
  }

  @Override
  public final void onPause(LifecycleOwner owner) {
    Rust.pause();
  }

  @Override
  public final void onStop(LifecycleOwner owner) {
    Rust.stop();
  }
}
