package com.apptimize;

/** A websocket client: opened and closed on request, sends binary frames. */
interface WebSocket {
    void open();

    void close();

    void send(byte[] data);
}
