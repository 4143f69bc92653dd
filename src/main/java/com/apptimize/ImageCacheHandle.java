package com.apptimize;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.net.URI;

/** Gives other modules the app's context and the images an {@link ImageCache} holds. */
class ImageCacheHandle implements AppContext {
    final ImageCache owner;

    ImageCacheHandle(ImageCache owner, AccessMarker marker) {
        this.owner = owner;
    }

    @Override
    public Context getContext() {
        return owner.context;
    }

    @Override
    public Drawable getDrawable(URI uri) {
        synchronized (owner) {
            return owner.drawables.get(uri);
        }
    }
}
