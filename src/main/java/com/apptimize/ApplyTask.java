/*
 * Runnable that calls notifyProcessed on the ExperimentManager it was built with.
 */
package com.apptimize;

/** Completion of the refresh that follows an attribute change: tells the processed-listeners. */
class ApplyTask implements Runnable {
    final ExperimentManager owner;

    ApplyTask(ExperimentManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.notifyProcessed();
    }
}
