/*
 * Holds the static flag abort, which starts as false.
 */
package com.apptimize;

/** Constant predicate holder; nothing sets it. */
final class DiffFlags {
    static boolean abort;

    private DiffFlags() {
    }
}
