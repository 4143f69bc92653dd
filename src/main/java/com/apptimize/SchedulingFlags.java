/*
 * Static flag holder; enabled starts false because no initializer sets it.
 */
package com.apptimize;

/** Constant control flag; nothing sets it. */
final class SchedulingFlags {
    static boolean enabled;

    private SchedulingFlags() {
    }
}
