package com.apptimize;

/**
 * Serialiser of drawables for the visual editor; the JSON parts it builds
 * (such as {@link DrawableSizeJson}) keep a reference to it.
 */
class DrawableSerializer {
}
