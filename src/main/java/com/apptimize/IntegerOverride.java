/*
 * A ValueOverride fixed to Integer that passes all five constructor arguments unchanged to its
 * superclass.
 */
package com.apptimize;

/** A named override holding an integer value restored from a stored metric. */
class IntegerOverride extends ValueOverride<Integer> {
    IntegerOverride(String name, Integer value, boolean flag, EventSource source, EventScope scope) {
        super(name, value, flag, source, scope);
    }
}
