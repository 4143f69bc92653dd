/*
 * Holds the static int mode, which starts at 0.
 */
package com.apptimize;

/** Constant predicate holder; nothing sets it. */
final class ControlFlags {
    static int mode;

    private ControlFlags() {
    }
}
