/*
 * A plain HashSet of strings, with a no-argument constructor and no behaviour of its own.
 */
package com.apptimize;

import java.util.HashSet;

/**
 * The names of the dynamic variables whose values are images, so that {@link ImageCache}
 * fetches their URIs. The tree holds no such name, so the set starts empty.
 */
class KnownImageKeys extends HashSet<String> {

    KnownImageKeys() {
    }
}
