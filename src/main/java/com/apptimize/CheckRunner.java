/*
 * Builds the app-check request from the parent task's hash and posts it through the parent's
 * config fetcher to the server's check path. The reply goes to a ResponseHandler tied to this
 * runner.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the app's signing hash to the server; ResponseHandler marks the parent check passed
 * when the server confirms it.
 */
class CheckRunner implements Runnable {
    static final String TAG = CheckRunner.class.getSimpleName();

    final SignatureCheckTask parent;

    CheckRunner(SignatureCheckTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        // With no server address configured, nothing is sent and the parent check is never marked
        // passed.
        if (DebugFlags.serverUrl == null) {
            Logger.warn(TAG, "No server address; app check skipped");
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("hash", parent.appHash);
        } catch (JSONException e) {
            Logger.error(TAG, "Cannot build app check request", e);
            return;
        }
        // The app key is appended as a path segment: server S and app key K give "S/check/K".
        String url = DebugFlags.serverUrl + "/check/" + parent.configFetcher.appKey;
        parent.configFetcher.postJson(url, body.toString(), new ResponseHandler(this));
    }
}
