/*
 * Relays the outcome of each download to the owning ImageCache, keyed by URI and request id. A
 * bitmap goes to deliverBitmap, while a failure is logged under the cache's tag and the URI is
 * dropped.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/** Hands the images an {@link ImageDownloader} fetched to its {@link ImageCache}. */
class DownloadListener {
    final ImageCache owner;

    DownloadListener(ImageCache owner) {
        this.owner = owner;
    }

    void onDownloaded(URI uri, Bitmap bitmap, int requestId) {
        owner.deliverBitmap(uri, bitmap, requestId);
    }

    void onFailed(URI uri, int requestId, Exception e) {
        Logger.warn(ImageCache.TAG, "Could not download " + uri + ": " + e);
        owner.dropUri(uri, requestId);
    }
}
