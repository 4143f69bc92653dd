package com.apptimize;

/** Reacts to newly applied experiment data: tells the manager's processed-listeners. */
class StateChangeListener implements ConfigObserver {
    final ExperimentManager owner;

    StateChangeListener(ExperimentManager owner) {
        this.owner = owner;
    }

    @Override
    public void onConfigApplied(StateSnapshot delta) {
        owner.notifyProcessed();
    }
}
