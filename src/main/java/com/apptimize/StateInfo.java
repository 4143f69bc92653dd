/*
 * Immutable pair of a state type and its participation value, read through two getters; neither
 * field is checked for null.
 */
package com.apptimize;

/**
 * A state value of a node: its type and the participation value it carries.
 */
class StateInfo {
    private final String type;
    private final Object value;

    StateInfo(String type, Object value) {
        this.type = type;
        this.value = value;
    }

    String getType() {
        return type;
    }

    Object getValue() {
        return value;
    }
}
