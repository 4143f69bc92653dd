/*
 * Holds the UrlLoader it is given, fixed at construction.
 */
package com.apptimize;

/**
 * Owns the loader through which URL requests are fetched.
 */
class UrlFetchClient {
    final UrlLoader loader;

    UrlFetchClient(UrlLoader loader) {
        this.loader = loader;
    }
}
