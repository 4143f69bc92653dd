/*
 * Adapts registry events to the ActivityViewManager: whatever the source, every event just
 * schedules a cache sync.
 */
package com.apptimize;

/** Registry events of the {@link ActivityViewManager}: each one schedules a sync of its caches. */
class RegistryListener implements ListenerRegistry.RegistryEventListener {
    final ActivityViewManager owner;

    RegistryListener(ActivityViewManager owner) {
        this.owner = owner;
    }

    @Override
    public void onRegistryEvent(Object source) {
        owner.scheduleSync();
    }
}
