package com.RaldaRa.FaresKaram;

/**
 * A task that another thread can ask to stop. The task polls isCancelled and stops at its next
 * check.
 */
public interface Cancellable {
    void cancel();

    boolean isCancelled();
}
