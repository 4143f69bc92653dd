/*
 * Immutable holder of one attribute scope, given to a hooked setter to choose where it records.
 */
package com.apptimize;

/** The attribute scope a hooked setter records into. */
final class ConfigScope {
    private final AttributeScope scope;

    ConfigScope(AttributeScope scope) {
        this.scope = scope;
    }

    AttributeScope getScope() {
        return scope;
    }
}
