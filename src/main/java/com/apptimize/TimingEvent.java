/*
 * builder() returns a new Builder on every call; Builder only fixes TimingBuilder's self type, so
 * chained calls return Builder.
 */
package com.apptimize;

/** Creates builders of the timing entries written after an upload's response. */
final class TimingEvent {
    private TimingEvent() {
    }

    static Builder builder() {
        return new Builder();
    }

    /** Concrete {@link TimingBuilder}. */
    static final class Builder extends TimingBuilder<Builder> {
    }
}
