/*
 * Adds or removes an experiments-processed listener, as chosen by the add flag, which also picks
 * the call name used in logs. When a manager is set, the change goes to the manager's listeners;
 * before setup it edits Apptimize.processedListeners instead of dropping the call.
 */
package com.apptimize;

/** Adds or removes a processed-listener; before setup the list that setup hands on is changed. */
final class ProcessedListenerTask extends ManagerTask {
    final Apptimize.OnExperimentsProcessedListener listener;
    final boolean add;

    ProcessedListenerTask(Apptimize.OnExperimentsProcessedListener listener, boolean add) {
        super(add ? "addProcessedListener" : "removeProcessedListener");
        this.listener = listener;
        this.add = add;
    }

    @Override
    void apply(ApptimizeInstance manager) {
        if (add) {
            manager.addProcessedListener(listener);
        } else {
            manager.removeProcessedListener(listener);
        }
    }

    @Override
    void beforeSetup() {
        if (add) {
            Apptimize.processedListeners.add(listener);
        } else {
            // Removing here lets a listener that was added before setup be taken back before the
            // list is handed on.
            Apptimize.processedListeners.remove(listener);
        }
    }
}
