/*
 * Runnable posted when a plain refresh finishes; running it has the ExperimentManager notify its
 * processed-listeners.
 */
package com.apptimize;

/** Completion of a plain refresh of the experiments: tells the processed-listeners. */
class RefreshDoneTask implements Runnable {
    final ExperimentManager owner;

    RefreshDoneTask(ExperimentManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.notifyProcessed();
    }
}
