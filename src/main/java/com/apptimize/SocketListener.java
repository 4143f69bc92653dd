/*
 * Forwards socket events to its MessageHandler. Each inbound message is handled with the handler's
 * own context, a disconnect calls setSuspended(false), and a connect is only logged.
 */
package com.apptimize;

import org.json.JSONObject;

/** The MessageHandler's link to its socket: inbound messages are handled, a drop clears "ready". */
class SocketListener implements ConnectionListener {
    static final String TAG = SocketListener.class.getSimpleName();

    final MessageHandler owner;

    SocketListener(MessageHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onConnected() {
        Logger.debug(TAG, "Connected");
    }

    @Override
    public void onMessage(JSONObject message) {
        owner.handleMessage(message, owner.context);
    }

    @Override
    public void onDisconnected() {
        owner.setSuspended(false);
    }
}
