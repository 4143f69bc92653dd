/*
 * Runnable that asks the fetcher to apply a cached state snapshot and only then runs an optional
 * callback. Because of that order, the callback always runs after the apply attempt, whether or
 * not the state was applied.
 */
package com.apptimize;

import java.util.Set;

/** Applies the cached experiment state if it is not older than the current one, then runs the callback. */
class CachedApplyTask implements Runnable {
    final ExperimentFetcher owner;
    final DataSource dataSource;
    final StateSnapshot fetchResult;
    final ExperimentState state;
    final Set<Long> observedExperiments;
    final RequestParams requestParams;
    final Runnable callback;

    CachedApplyTask(ExperimentFetcher owner, DataSource dataSource, StateSnapshot fetchResult, ExperimentState state,
                    Set<Long> observedExperiments, RequestParams requestParams, Runnable callback) {
        this.owner = owner;
        this.dataSource = dataSource;
        this.fetchResult = fetchResult;
        this.state = state;
        this.observedExperiments = observedExperiments;
        this.requestParams = requestParams;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The age comparison and the apply itself live in applyIfNewer; this task only carries the
        // arguments.
        owner.applyIfNewer(dataSource, fetchResult, state, observedExperiments, requestParams);
        // A null callback is allowed and is simply skipped.
        if (callback != null) {
            callback.run();
        }
    }
}
