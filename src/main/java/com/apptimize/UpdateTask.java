/*
 * Captures the arguments of one experiment update at construction. When run, on whichever thread
 * executes it, it passes them unchanged to updateExperiment on its owner.
 */
package com.apptimize;

/** Applies new experiment data through {@link ExperimentManager#updateExperiment}. */
class UpdateTask implements Runnable {
    final ExperimentManager owner;
    final ExperimentDataStore data;
    final String sessionTimeId;
    final String audienceChecksum;
    /**
     * Passed through as given; this task does not act on it.
     */
    final boolean urgent;

    UpdateTask(ExperimentManager owner, ExperimentDataStore data, String sessionTimeId, String audienceChecksum,
               boolean urgent) {
        this.owner = owner;
        this.data = data;
        this.sessionTimeId = sessionTimeId;
        this.audienceChecksum = audienceChecksum;
        this.urgent = urgent;
    }

    @Override
    public void run() {
        owner.updateExperiment(data, sessionTimeId, audienceChecksum, urgent);
    }
}
