/*
 * A ValueOverride fixed to Double values; it only passes its arguments on to the superclass
 * constructor.
 */
package com.apptimize;

/** A named override holding a double value restored from a stored metric. */
class DoubleOverride extends ValueOverride<Double> {
    DoubleOverride(String name, Double value, boolean flag, EventSource source, EventScope scope) {
        super(name, value, flag, source, scope);
    }
}
