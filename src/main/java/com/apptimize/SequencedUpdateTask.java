/*
 * A queued job that carries one fetch result. When run, it compares its version with the data the
 * owner currently holds, then saves and processes the result only if nothing newer is stored.
 */
package com.apptimize;

import java.util.Set;

/**
 * Stores and processes new experiment data unless data of a newer version was stored since
 * the task was queued.
 */
class SequencedUpdateTask implements Runnable {
    static final String TAG = SequencedUpdateTask.class.getSimpleName();

    final ExperimentFetcher owner;
    final long version;
    final ExperimentState state;
    final ExperimentDataStore data;
    final StateSnapshot fetchResult;
    final Set<Long> enabledIds;
    final RequestParams requestParams;

    SequencedUpdateTask(ExperimentFetcher owner, long version, ExperimentState state, ExperimentDataStore data,
                        StateSnapshot fetchResult, Set<Long> enabledIds, RequestParams requestParams) {
        this.owner = owner;
        this.version = version;
        this.state = state;
        this.data = data;
        this.fetchResult = fetchResult;
        this.enabledIds = enabledIds;
        this.requestParams = requestParams;
    }

    @Override
    public void run() {
        // Locking the owner makes the version check, the save and the processing one step, so
        // another task on the same owner cannot store between the check and the save.
        synchronized (owner) {
            ExperimentState current = owner.currentState();
            // Skips only when the stored version is strictly newer. With 5 stored, task 4 is
            // skipped while task 5 or 6 proceeds; a missing current state or data source also
            // proceeds.
            if (current != null && current.getDataSource() != null
                    && current.getDataSource().getVersion() > version) {
                Logger.debug(TAG, "Skipping data version " + version);
                return;
            }
            owner.currentCache.save(state);
            owner.processUpdate(data, fetchResult, state, enabledIds, requestParams);
        }
    }
}
