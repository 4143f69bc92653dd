/*
 * Holds a class's simple name as a constant string; the class cannot be instantiated.
 */
package com.apptimize;

/** Log tag of the reflective call target. */
final class TagLogger {
    static final String className = ReflectiveInvoker.class.getSimpleName();

    private TagLogger() {
    }
}
