package com.velberia.ksc.ks3import.policy;

/**
 * Waits attempt * step ms, at most maxDelay ms.
 */
public class LinearRetryPolicy implements RetryPolicy {

    private final long step;
    private final long maxDelay;

    public LinearRetryPolicy(long step, long maxDelay) {
        this.step = step;
        this.maxDelay = maxDelay;
    }

    @Override
    public long getDelay(long attempt) {
        // Example: with step 500 and maxDelay 3000, attempt 4 waits 2000 and attempt 7 waits 3000.
        // A negative attempt waits 0.
        return Math.min(Math.max(attempt, 0) * step, maxDelay);
    }
}
