/*
 * Holds one of three sources for a drawable, chosen by which public constructor was used, and
 * renders it on demand through toDrawable, falling back to a base descriptor. The context is set
 * separately and is needed only to load an image URI.
 */
package com.apptimize;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * Describes a drawable: an existing drawable, a solid color or a cached image.
 */
class StateDescriptor {
    private final Drawable drawable;
    private final Integer color;
    private final URI imageUri;
    private AppContext context;

    StateDescriptor(Drawable drawable) {
        this(drawable, null, null);
    }

    StateDescriptor(int color) {
        this(null, color, null);
    }

    StateDescriptor(URI imageUri) {
        this(null, null, imageUri);
    }

    private StateDescriptor(Drawable drawable, Integer color, URI imageUri) {
        this.drawable = drawable;
        this.color = color;
        this.imageUri = imageUri;
    }

    void setContext(AppContext context) {
        this.context = context;
    }

    Drawable getDrawable() {
        return drawable;
    }

    Integer getColor() {
        return color;
    }

    URI getImageUri() {
        return imageUri;
    }

    /**
     * Renders this description; what it cannot render is taken from {@code base}.
     */
    Drawable toDrawable(StateDescriptor base) {
        if (drawable != null) {
            return drawable;
        }
        if (color != null) {
            return new ColorDrawable(color);
        }
        // The image is loaded with this descriptor's context, else the base's. For example, a URI
        // descriptor with no context but a base that has one still loads its image.
        AppContext ctx = context != null ? context : (base != null ? base.context : null);
        if (imageUri != null && ctx != null) {
            Drawable image = ctx.getDrawable(imageUri);
            if (image != null) {
                return image;
            }
        }
        // The fallback is called with a null base, so the base renders only itself and the
        // recursion stops after one level; with no base the result is null.
        return base != null ? base.toDrawable(null) : null;
    }
}
