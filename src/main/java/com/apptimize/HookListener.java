/*
 * Tells the activity view manager's reporter to update on every registry event; the event's source
 * is not read.
 */
package com.apptimize;

/** Hooked calls on tracked views change what the editor sees: report them. */
class HookListener implements ListenerRegistry.RegistryEventListener {
    final ActivityViewManager owner;

    HookListener(ActivityViewManager owner) {
        this.owner = owner;
    }

    @Override
    public void onRegistryEvent(Object source) {
        owner.reporter.update();
    }
}
