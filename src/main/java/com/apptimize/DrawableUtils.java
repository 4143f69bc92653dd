/*
 * Maps a drawable to a StateDescriptor and returns null for a null drawable.
 */
package com.apptimize;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/** Describes drawables so that they can be written out and rebuilt. */
final class DrawableUtils {
    private DrawableUtils() {
    }

    /** A solid color is described by its color; any other drawable is kept as it is. */
    static StateDescriptor toDescriptor(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // A ColorDrawable is reduced to its int colour, so the descriptor holds a plain value
        // instead of the drawable object.
        if (drawable instanceof ColorDrawable) {
            return new StateDescriptor(((ColorDrawable) drawable).getColor());
        }
        return new StateDescriptor(drawable);
    }
}
