/*
 * Calls onConfigApplied with the same StateSnapshot on each observer of the fetcher, in the
 * collection's iteration order, on whatever thread runs this task.
 */
package com.apptimize;

/** Tells the fetcher's observers about newly applied experiment data. */
class ObserverNotifyTask implements Runnable {
    final ExperimentFetcher owner;
    final StateSnapshot delta;

    ObserverNotifyTask(ExperimentFetcher owner, StateSnapshot delta) {
        this.owner = owner;
        this.delta = delta;
    }

    @Override
    public void run() {
        for (ConfigObserver observer : owner.observers) {
            observer.onConfigApplied(delta);
        }
    }
}
