/*
 * Leaf override that keeps a name and a value of type T, with source and scope defaulted by
 * TrackEvent; toString prints them as name=value, for example "color=red".
 */
package com.apptimize;

/** A named override holding a value of type T restored from a stored metric; the callers' flag is not kept. */
abstract class ValueOverride<T> extends TrackEvent {
    private final String name;
    private final T value;

    ValueOverride(String name, T value, boolean flag, EventSource source, EventScope scope) {
        super(source, scope);
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
