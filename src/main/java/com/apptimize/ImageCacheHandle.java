/*
 * Looks up a drawable by URI in the owning cache's drawables map. The read holds the lock on the
 * cache object itself, the same object that code synchronized on the cache uses.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;

/** Gives other modules the images an {@link ImageCache} holds. */
class ImageCacheHandle implements AppContext {
    final ImageCache owner;

    ImageCacheHandle(ImageCache owner) {
        this.owner = owner;
    }

    @Override
    public Drawable getDrawable(URI uri) {
        synchronized (owner) {
            return owner.drawables.get(uri);
        }
    }
}
