/*
 * Supplies an empty body for every per-message method of MessageListener, so subclasses override
 * just the ones they need; commit() is not implemented here, so each concrete subclass must still
 * provide it.
 */
package com.apptimize;

import org.json.JSONObject;

/** A {@link MessageListener} that ignores each message; subclasses take the ones they need. */
abstract class MessageListenerAdapter implements MessageListener {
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
}
