/*
 * Callbacks for an upload's stages; onSuccess receives the result data with its HTTP connection.
 */
package com.apptimize;

import java.net.HttpURLConnection;

public interface UploadCallback<T> {
    void onStart();
    void onSuccess(T data, HttpURLConnection connection);
    void onFailure();
    void onComplete();
    void onOffline();
    void onNotModified();
}
