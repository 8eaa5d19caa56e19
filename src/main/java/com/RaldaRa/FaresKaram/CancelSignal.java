package com.RaldaRa.FaresKaram;

/**
 * Cancellable flag shared between the thread that runs a task and the one that cancels it.
 */
public class CancelSignal implements Cancellable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
