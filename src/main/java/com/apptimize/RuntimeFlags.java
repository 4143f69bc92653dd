/*
 * Static flag fields left at their defaults: level at zero, breakLoops false.
 */
package com.apptimize;

/** Constant control flags; nothing sets them. */
final class RuntimeFlags {
    static int level;
    static boolean breakLoops;

    private RuntimeFlags() {
    }
}
