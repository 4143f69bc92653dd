/*
 * Static factory for the concrete builder of QueryOptions entries; the Builder adds nothing to
 * OptionsBuilder except a fixed self type.
 */
package com.apptimize;

/** Creates builders of {@link QueryOptions} entries (e.g. the store-overflow marker). */
final class OptionsEvent {
    private OptionsEvent() {
    }

    static Builder builder() {
        return new Builder();
    }

    /** Concrete {@link OptionsBuilder}. */
    static final class Builder extends OptionsBuilder<Builder> {
    }
}
