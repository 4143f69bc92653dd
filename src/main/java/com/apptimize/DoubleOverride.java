package com.apptimize;

/** A named override holding a double value restored from a stored metric. */
class DoubleOverride extends TrackEvent {
    private final String name;
    private final Double value;
    private final boolean flag;

    DoubleOverride(String name, Double value, boolean flag, EventSource source, EventScope scope) {
        super(source, scope);
        this.name = name;
        this.value = value;
        this.flag = flag;
    }

    String getName() {
        return name;
    }

    Double getValue() {
        return value;
    }

    /** The flag given at construction. */
    boolean getFlag() {
        return flag;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
