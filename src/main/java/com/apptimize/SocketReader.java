/*
 * A Runnable whose run enters the client's runReader, so that loop can be given a thread of its
 * own.
 */
package com.apptimize;

/** The reading thread of a {@link WebSocketClient}. */
class SocketReader implements Runnable {
    final WebSocketClient owner;

    SocketReader(WebSocketClient owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.runReader();
    }
}
