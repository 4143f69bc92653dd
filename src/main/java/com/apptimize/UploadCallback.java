package com.apptimize;

import java.net.HttpURLConnection;

public interface UploadCallback<T> {
    void onStart();
    void onResponse(T data, HttpURLConnection connection);
    void onError();
    void onComplete();
}
