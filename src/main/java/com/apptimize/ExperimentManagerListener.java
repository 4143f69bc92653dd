package com.apptimize;

import org.json.JSONObject;

/**
 * Registered with the ExperimentManager by the MessageHandler: when the manager's experiments
 * have changed ({@link #commit()}), the editor is sent the current attribute keys. Editor
 * messages themselves are handled by the other listeners.
 */
class ExperimentManagerListener implements MessageListener {
    final MessageHandler owner;

    ExperimentManagerListener(MessageHandler owner, Object marker) {
        this.owner = owner;
    }

    @Override
    public void handle(JSONObject message) {
    }

    @Override
    public void receive(JSONObject message) {
    }

    @Override
    public void process(JSONObject message) {
    }

    @Override
    public void consume(JSONObject message) {
    }

    @Override
    public void apply(JSONObject message) {
    }

    @Override
    public void accept(JSONObject message) {
    }

    @Override
    public void commit() {
        if (owner.isConnected()) {
            owner.sendKeys();
        }
    }
}
