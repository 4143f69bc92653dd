/*
 * Single-method interface: fetch receives a URL and the handler that gets its response.
 */
package com.apptimize;

/**
 * Fetches a URL and reports the response to a handler.
 */
interface UrlLoader {
    void fetch(String url, UrlResponseHandler handler);
}
