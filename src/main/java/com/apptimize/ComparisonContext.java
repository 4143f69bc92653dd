/*
 * Mutable state shared by one schema comparison. mismatchKey stays null until a key fails.
 */
package com.apptimize;

/** State of one schema comparison: how many keys were compared and the first that failed. */
class ComparisonContext {
    int compared;
    String mismatchKey;

    ComparisonContext() {
    }
}
