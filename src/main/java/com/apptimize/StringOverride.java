/*
 * Fixes ValueOverride's value type to String and passes every constructor argument through
 * unchanged.
 */
package com.apptimize;

/** A named override holding a string value restored from a stored metric. */
class StringOverride extends ValueOverride<String> {
    StringOverride(String name, String value, boolean flag, EventSource source, EventScope scope) {
        super(name, value, flag, source, scope);
    }
}
