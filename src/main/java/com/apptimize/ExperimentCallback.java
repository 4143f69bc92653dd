/*
 * Declares one notification with no arguments and no result.
 */
package com.apptimize;

/** Callback registered with the {@link ExperimentManager}; told when experiments were processed. */
interface ExperimentCallback {
    void onExperimentsProcessed();
}
