/*
 * Gathers URIs into an insertion-ordered list that skips nulls and repeats. Every method locks on
 * the collector, and getUris hands out a copy, so callers can iterate it while other threads add
 * or reset.
 */
package com.apptimize;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** Collects, in order and without repeats, the image URIs that the value converters find. */
class UriCollector {
    final ImageCache owner;
    private final List<URI> uris = new ArrayList<>();

    UriCollector(ImageCache owner) {
        this.owner = owner;
    }

    synchronized void reset() {
        uris.clear();
    }

    synchronized void add(URI uri) {
        // contains compares with URI.equals and scans the whole list, so each add takes time
        // linear in the number of URIs held.
        if (uri != null && !uris.contains(uri)) {
            uris.add(uri);
        }
    }

    synchronized List<URI> getUris() {
        return new ArrayList<>(uris);
    }
}
