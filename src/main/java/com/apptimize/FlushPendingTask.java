/*
 * Wraps ExperimentFetcher.flushPending() in a Runnable so it can be scheduled; run() does nothing
 * else.
 */
package com.apptimize;

/** Runs the fetcher's pending-preview watchdog ({@link ExperimentFetcher#flushPending()}). */
class FlushPendingTask implements Runnable {
    final ExperimentFetcher owner;

    FlushPendingTask(ExperimentFetcher owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.flushPending();
    }
}
