/*
 * Runs when a state load completes, carrying the reset flag and the fetched snapshot into the
 * ExperimentManager and then running an optional completion.
 */
package com.apptimize;

/**
 * Runs once the experiment state is loaded: records enrolments, finishes the refresh (acks,
 * metric state, upload and sync), then runs the caller's completion.
 */
class RefreshAction implements Runnable {
    final ExperimentManager owner;
    final boolean needsReset;
    final StateSnapshot fetchResult;
    final Runnable callback;

    RefreshAction(ExperimentManager owner, boolean needsReset, StateSnapshot fetchResult, Runnable callback) {
        this.owner = owner;
        this.needsReset = needsReset;
        this.fetchResult = fetchResult;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Both manager calls get the same flag and snapshot, one after the other. The callback
        // runs only after both return, and a null callback is skipped.
        owner.handleRefreshResult(needsReset, fetchResult);
        owner.finishRefresh(needsReset, fetchResult);
        if (callback != null) {
            callback.run();
        }
    }
}
