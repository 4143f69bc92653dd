/*
 * Runnable that has the loader reached through its UrlRequest fetch that request's url, replying
 * through a UrlResponseHandler.
 */
package com.apptimize;

class UrlFetchTask implements Runnable {

    final UrlRequest outer;

    UrlFetchTask(UrlRequest outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        this.outer.parent.owner.loader.fetch(this.outer.url, new UrlResponseHandler(this));
    }
}
