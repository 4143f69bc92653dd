package com.apptimize;

/** Passes the websocket client's events on to its SocketConnection. */
class WebSocketListener {
    final SocketConnection connection;

    WebSocketListener(SocketConnection connection) {
        this.connection = connection;
    }

    /** The socket is open. */
    void onOpen() {
        connection.onOpen();
    }

    void onTextMessage(String text) {
        connection.onTextMessage(text);
    }

    void onBinaryMessage(byte[] data) {
        connection.onBinaryMessage(data);
    }

    /** The socket has closed. */
    void onClosed(int code, String reason) {
        connection.scheduleReconnect(code, reason);
    }

    void reportFailure(Exception e) {
        connection.onError(e);
    }
}
