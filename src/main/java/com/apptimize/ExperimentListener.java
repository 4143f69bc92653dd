/*
 * Adapts the listener interface so that each commit schedules one view refresh for the owning
 * manager.
 */
package com.apptimize;

/**
 * Registered with the {@link ExperimentManager}: when its experiments were (re)processed
 * ({@link #commit()}), the views of the {@link ActivityViewManager} are refreshed on the UI
 * thread of the activity that shows (or of the next one shown).
 */
class ExperimentListener extends MessageListenerAdapter {
    final ActivityViewManager owner;

    ExperimentListener(ActivityViewManager owner) {
        this.owner = owner;
    }

    @Override
    public void commit() {
        // A new task is created for every commit, and the false flag is passed unchanged into
        // ViewRefreshTask.
        owner.dispatcher.whenActivity(new ViewRefreshTask(owner, false));
    }
}
