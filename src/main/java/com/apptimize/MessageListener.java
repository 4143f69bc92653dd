/*
 * Callback interface for JSON messages: six single-message entry points with identical signatures,
 * plus commit() to mark the changes so far as complete.
 */
package com.apptimize;

import org.json.JSONObject;

/** Told about the editor's messages that change what the app shows. */
interface MessageListener {
    void handle(JSONObject message);

    void receive(JSONObject message);

    void process(JSONObject message);

    void consume(JSONObject message);

    void apply(JSONObject message);

    void accept(JSONObject message);

    /** The changes of the messages so far are complete. */
    void commit();
}
