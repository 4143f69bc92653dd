/*
 * Pairs one URL string with the request group it belongs to; both are fixed at construction.
 */
package com.apptimize;

/**
 * One URL to fetch, as part of a request group.
 */
class UrlRequest {
    final UrlRequestGroup parent;
    final String url;

    UrlRequest(UrlRequestGroup parent, String url) {
        this.parent = parent;
        this.url = url;
    }
}
