/*
 * Bridges applied configs to metrics: for each applied snapshot it first passes the snapshot's id
 * map and entries to the owner's metric store, then notifies the processed-listeners, so they run
 * after the metrics are updated.
 */
package com.apptimize;

/**
 * Reacts to newly applied experiment data: hands the metric entries of the running experiments
 * to the metric store and tells the manager's processed-listeners.
 */
class StateChangeListener implements ConfigObserver {
    final ExperimentManager owner;

    StateChangeListener(ExperimentManager owner) {
        this.owner = owner;
    }

    @Override
    public void onConfigApplied(StateSnapshot delta) {
        owner.metricStore.updateState(delta.getById(), delta.getEntries());
        owner.notifyProcessed();
    }
}
