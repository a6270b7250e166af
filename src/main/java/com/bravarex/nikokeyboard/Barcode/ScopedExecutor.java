package com.bravarex.nikokeyboard.Barcode;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ScopedExecutor wraps an existing Executor such that all runnables passed to execute go through a
 * shutdown guard. After shutdown, no subsequently submitted runnables are executed.
 */
public class ScopedExecutor implements Executor {

  private final Executor delegate;
  private final AtomicBoolean shutdownFlag = new AtomicBoolean();

  public ScopedExecutor(@NonNull Executor executor) {
    delegate = executor;
  }

  /**
   * Checked at submission and again when the delegate runs the task, so work queued before
   * shutdown but run afterwards is also dropped.
   */
  @Override
  public void execute(@NonNull Runnable command) {
    if (shutdownFlag.get()) {
      return;
    }
    delegate.execute(() -> runIfActive(command));
  }

  private void runIfActive(Runnable command) {
    if (shutdownFlag.get()) {
      return;
    }
    command.run();
  }

  /**
   * One-way: nothing resets the flag.
   */
  public void shutdown() {
    shutdownFlag.set(true);
  }
}
