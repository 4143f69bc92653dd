/*
 * Joins a group of parallel key fetches. Every fetch reports to the same instance, which
 * decrements a shared counter and runs the continuation once the counter reaches zero. Any failure
 * is remembered, and unless the policy is ALWAYS, a remembered failure stops the continuation from
 * running.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared by all key fetches of one config: counts them down and runs the
 * continuation when the last has finished. Under ON_SUCCESS a failed fetch
 * keeps the continuation from running.
 */
class CountdownKeyCallback implements KeyCallback {
    final ConfigLoader loader;
    private final AtomicInteger remaining;
    private final Runnable continuation;
    private final CompletionPolicy policy;
    private final AtomicBoolean failed = new AtomicBoolean();

    CountdownKeyCallback(ConfigLoader loader, AtomicInteger remaining, Runnable continuation, CompletionPolicy policy) {
        this.loader = loader;
        this.remaining = remaining;
        this.continuation = continuation;
        this.policy = policy;
    }

    @Override
    public void onKeyFetched(String key, boolean success) {
        // Recorded before the countdown so that a failure reported by the last fetch is seen by
        // the check below.
        if (!success) {
            failed.set(true);
        }
        // Only the call that takes the counter from 1 to 0 goes on to the check. With 3 fetches,
        // the third report is the one that decides.
        if (remaining.decrementAndGet() != 0) {
            return;
        }
        if (policy == CompletionPolicy.ALWAYS || !failed.get()) {
            continuation.run();
        }
    }
}
