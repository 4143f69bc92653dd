package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

class WebSocketFactoryAdapter implements RequestFactory
{
    final ApptimizeInitTask initTask;

    WebSocketFactoryAdapter(ApptimizeInitTask initTask) {
        this.initTask = initTask;
    }

    @Override
    public HttpResponse create(URI uri, RequestMethod requestMethod, List<Pair<String, String>> headers) {
        return new SocketWriter(uri, requestMethod, headers);
    }
}
