/*
 * Forwards each experiment commit to its MessageHandler as an upload of the attribute keys.
 */
package com.apptimize;

/**
 * Registered with the ExperimentManager by the MessageHandler: when the manager's experiments
 * have changed ({@link #commit()}), the editor is sent the current attribute keys. Editor
 * messages themselves are handled by the other listeners.
 */
class ExperimentManagerListener extends MessageListenerAdapter {
    final MessageHandler owner;

    ExperimentManagerListener(MessageHandler owner) {
        this.owner = owner;
    }

    @Override
    public void commit() {
        // A commit while disconnected does nothing, and the keys are not held here for a later
        // connection.
        if (owner.isConnected()) {
            owner.sendKeys();
        }
    }
}
