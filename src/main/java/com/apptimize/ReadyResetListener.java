/*
 * Registry listener that, on each registry event from any source, calls setSuspended(false) on its
 * MessageHandler.
 */
package com.apptimize;

/** Clears the MessageHandler's "ready" flag on each registry event, so payloads queue again. */
class ReadyResetListener implements ListenerRegistry.RegistryEventListener {
    final MessageHandler owner;

    ReadyResetListener(MessageHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onRegistryEvent(Object source) {
        owner.setSuspended(false);
    }
}
