package com.apptimize;

/** A named override holding a string value restored from a stored metric. */
class StringOverride extends TrackEvent {
    private final String name;
    private final String value;
    private final boolean flag;

    StringOverride(String name, String value, boolean flag, EventSource source, EventScope scope) {
        super(source, scope);
        this.name = name;
        this.value = value;
        this.flag = flag;
    }

    String getName() {
        return name;
    }

    String getValue() {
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
