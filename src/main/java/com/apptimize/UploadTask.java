/*
 * Runs fetchRemoteConfig on its owner from whichever thread executes it; it holds nothing but the
 * owner.
 */
package com.apptimize;

/** Uploads the recorded events (and reconciles the response) off the caller's thread. */
class UploadTask implements Runnable {
    final ExperimentManager owner;

    UploadTask(ExperimentManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.fetchRemoteConfig();
    }
}
