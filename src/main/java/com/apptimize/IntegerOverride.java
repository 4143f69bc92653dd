package com.apptimize;

/** A named override holding an integer value restored from a stored metric. */
class IntegerOverride extends TrackEvent {
    private final String name;
    private final Integer value;
    private final boolean flag;

    IntegerOverride(String name, Integer value, boolean flag, EventSource source, EventScope scope) {
        super(source, scope);
        this.name = name;
        this.value = value;
        this.flag = flag;
    }

    String getName() {
        return name;
    }

    Integer getValue() {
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
