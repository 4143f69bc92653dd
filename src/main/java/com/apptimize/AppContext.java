package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * What a drawable description needs to become a drawable: the cached images.
 */
interface AppContext {
    /** The cached image for a URI, or null when it is not loaded. */
    Drawable getDrawable(URI uri);
}
