/*
 * Holds the fetch client that the group's requests go through, fixed at construction.
 */
package com.apptimize;

/**
 * A group of URL requests fetched through one client.
 */
class UrlRequestGroup {
    final UrlFetchClient owner;

    UrlRequestGroup(UrlFetchClient owner) {
        this.owner = owner;
    }
}
