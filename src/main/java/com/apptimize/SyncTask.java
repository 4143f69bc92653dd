/*
 * Holds no state of its own beyond the recorder; finishSync runs on whichever thread executes this
 * task.
 */
package com.apptimize;

/**
 * Barrier on the recorder's serial executor: it runs after every entry dispatched before it
 * and then signals that the recorder is in sync.
 */
class SyncTask implements Runnable {
    final EventRecorder owner;

    SyncTask(EventRecorder owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.finishSync();
    }
}
