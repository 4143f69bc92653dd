/*
 * Defines a single method returning a boolean that callers read again on each call, since the
 * answer may change.
 */
package com.apptimize;

/** Supplies a boolean that may change over time, such as a gate. */
interface BooleanSupplier {

    boolean get();
}
