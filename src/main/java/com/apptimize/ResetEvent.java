/*
 * Log entry of type 5 that carries no data of its own; its Builder adds no fields or setters
 * beyond the base builder's.
 */
package com.apptimize;

/** Entry recording that the recorded state was reset. */
class ResetEvent extends DebugFlags {
    static final int TYPE = 5;

    ResetEvent(Builder builder) {
        super(builder);
    }

    static Builder builder() {
        return new Builder();
    }

    @Override
    int getType() {
        return TYPE;
    }

    /** Builds a {@link ResetEvent}. */
    static final class Builder extends QueryBuilderBase<Builder, ResetEvent> {
        @Override
        public ResetEvent build() {
            return new ResetEvent(this);
        }
    }
}
