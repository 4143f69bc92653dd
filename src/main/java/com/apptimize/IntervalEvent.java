/*
 * Factory for IntervalEvent.Builder, the concrete class that fills in IntervalBuilder's
 * self-referencing type parameter.
 */
package com.apptimize;

/** Creates builders of {@link IntervalQuery} entries. */
final class IntervalEvent {
    private IntervalEvent() {
    }

    static Builder builder() {
        return new Builder();
    }

    /** Concrete {@link IntervalBuilder}. */
    static final class Builder extends IntervalBuilder<Builder> {
    }
}
