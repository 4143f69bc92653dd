package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

/** Makes the websocket client for a server address. */
interface WebSocketFactory {
    WebSocket create(URI uri, WebSocketListener listener, List<Pair<String, String>> headers);
}
