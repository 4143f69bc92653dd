/*
 * TimerTask that calls onReconnectTimer on the SocketConnection when its timer fires, on the
 * Timer's own thread.
 */
package com.apptimize;

import java.util.TimerTask;

/** Reopens the pairing socket when the reconnect delay has passed. */
class ReconnectTask extends TimerTask {
    final SocketConnection connection;

    ReconnectTask(SocketConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        connection.onReconnectTimer();
    }
}
