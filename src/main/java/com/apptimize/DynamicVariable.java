/*
 * An immutable Variable pairing a name with an untyped value; getValue returns the value exactly
 * as it was passed in, with no conversion.
 */
package com.apptimize;

/** A dynamic variable of an experiment: its name and the value the variant gives it. */
class DynamicVariable implements Variable {
    private final String name;
    private final Object value;

    DynamicVariable(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    Object getValue() {
        return value;
    }
}
