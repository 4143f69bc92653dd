/*
 * Holds the UrlFetchTask whose fetch response this handler receives, fixed at construction.
 */
package com.apptimize;

/**
 * Receives the response of the fetch that a {@link UrlFetchTask} started.
 */
class UrlResponseHandler {
    final UrlFetchTask task;

    UrlResponseHandler(UrlFetchTask task) {
        this.task = task;
    }
}
