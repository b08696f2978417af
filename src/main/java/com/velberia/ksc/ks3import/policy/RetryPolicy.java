package com.velberia.ksc.ks3import.policy;

/**
 * How long a scan waits before retry number attempt (1 for the first retry); 0 or less means at
 * once.
 */
public interface RetryPolicy {
    /**
     * takeARest sleeps for the returned value in milliseconds.
     */
    long getDelay(long attempt);
}
