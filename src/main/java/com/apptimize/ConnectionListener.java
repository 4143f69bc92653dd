/*
 * Callback interface for the pairing socket: connect, each JSON message received, and disconnect.
 */
package com.apptimize;

import org.json.JSONObject;

/** Receives the pairing socket's events. */
interface ConnectionListener {
    void onConnected();

    void onMessage(JSONObject message);

    void onDisconnected();
}
