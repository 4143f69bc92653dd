package com.apptimize;

/** The reading thread of a {@link SocketWriter}. */
class SocketReader implements Runnable {
    final SocketWriter owner;

    SocketReader(SocketWriter owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.runReader();
    }
}
