/*
 * A Runnable that binds one URI and request id to its ImageDownloader, so the pool thread that
 * runs it performs exactly that fetch.
 */
package com.apptimize;

import java.net.URI;

/** Fetches one image for an {@link ImageDownloader} on its pool. */
class DownloadTask implements Runnable {
    final ImageDownloader owner;
    final URI uri;
    final int requestId;

    DownloadTask(ImageDownloader owner, URI uri, int requestId) {
        this.owner = owner;
        this.uri = uri;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        owner.fetch(uri, requestId);
    }
}
