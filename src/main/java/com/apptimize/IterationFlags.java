/*
 * Holds one static flag, abort, which is false until something assigns it.
 */
package com.apptimize;

/** Constant predicate of the obfuscated loops; it stays false. */
final class IterationFlags {
    static boolean abort;

    private IterationFlags() {
    }
}
