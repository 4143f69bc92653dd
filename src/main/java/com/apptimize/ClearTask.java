/*
 * Runnable that runs after the refresh following an attribute clear. It only tells the manager to
 * notify its processed-listeners.
 */
package com.apptimize;

/** Completion of the refresh that follows clearing attributes: tells the processed-listeners. */
class ClearTask implements Runnable {
    final ExperimentManager owner;

    ClearTask(ExperimentManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.notifyProcessed();
    }
}
