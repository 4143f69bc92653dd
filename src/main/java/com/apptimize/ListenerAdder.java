/*
 * Ignores every registry event except an Integer, which it passes to the experiment manager's
 * accumulatePending on whatever thread the registry dispatches on.
 */
package com.apptimize;

/** Hands session counter changes (an Integer posted to the registry) to the experiment manager. */
class ListenerAdder implements ListenerRegistry.RegistryEventListener {
    final ExperimentManager owner;

    ListenerAdder(ExperimentManager owner) {
        this.owner = owner;
    }

    @Override
    public void onRegistryEvent(Object source) {
        if (source instanceof Integer) {
            owner.accumulatePending((Integer) source);
        }
    }
}
