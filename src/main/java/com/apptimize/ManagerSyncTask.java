/*
 * Runnable that, when run, tells the owning ExperimentManager's event recorder to start syncing;
 * the owner is its only state.
 */
package com.apptimize;

/** Brings the event recorder in sync after a refresh (see {@link EventRecorder#startSync()}). */
class ManagerSyncTask implements Runnable {
    final ExperimentManager owner;

    ManagerSyncTask(ExperimentManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.eventRecorder.startSync();
    }
}
