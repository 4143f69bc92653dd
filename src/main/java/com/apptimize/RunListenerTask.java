/*
 * Task named setRunListener that applies the listener to a manager once one exists, or parks it in
 * Apptimize.runListener for the before-setup case.
 */
package com.apptimize;

/** Sets the listener told when a test runs a variant; one set before setup is kept for setup to hand on. */
final class RunListenerTask extends ManagerTask {
    final Apptimize.OnExperimentRunListener listener;

    RunListenerTask(Apptimize.OnExperimentRunListener listener) {
        super("setRunListener");
        this.listener = listener;
    }

    @Override
    void apply(ApptimizeInstance manager) {
        manager.setRunListener(listener);
    }

    @Override
    void beforeSetup() {
        Apptimize.runListener = listener;
    }
}
