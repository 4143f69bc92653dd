/*
 * WebSocketFactory that returns a new WebSocketClient for each create call, passing the URI,
 * listener and headers straight through.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

class WebSocketFactoryAdapter implements WebSocketFactory
{
    final ApptimizeInitTask initTask;

    WebSocketFactoryAdapter(ApptimizeInitTask initTask) {
        this.initTask = initTask;
    }

    @Override
    public WebSocket create(URI uri, WebSocketListener listener, List<Pair<String, String>> headers) {
        return new WebSocketClient(uri, listener, headers);
    }
}
