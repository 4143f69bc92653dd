/*
 * Upload callback for a settings request. On success it stores the HTTP connection in a reference
 * shared with whoever created it. Failure, offline and not-modified results are only logged and
 * leave the reference unchanged.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/** Callback of a settings request: keeps the connection of a successful answer. */
class ConnectionCallback implements UploadCallback<JSONObject> {
    static final String TAG = ConnectionCallback.class.getSimpleName();

    final ConfigFetcher owner;
    final AtomicReference<HttpURLConnection> connection;

    ConnectionCallback(ConfigFetcher owner, AtomicReference<HttpURLConnection> connection) {
        this.owner = owner;
        this.connection = connection;
    }

    public void onStart() {
    }

    @Override
    public void onSuccess(JSONObject data, HttpURLConnection connection) {
        // The reference is the one supplied by the creator, so the requester can read the
        // connection once the call returns. The parsed data is not kept.
        this.connection.set(connection);
    }

    @Override
    public void onFailure() {
        Logger.debug(TAG, "settings request failed");
    }

    public void onComplete() {
    }

    @Override
    public void onOffline() {
        Logger.debug(TAG, "offline");
    }

    @Override
    public void onNotModified() {
        Logger.debug(TAG, "settings not modified");
    }
}
