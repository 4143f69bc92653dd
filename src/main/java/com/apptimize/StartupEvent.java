/*
 * A fixed-type entry: it takes all its data from the shared builder base through its superclass
 * and only adds the type constant that getType reports.
 */
package com.apptimize;

/** Entry recording an SDK start. */
class StartupEvent extends DebugFlags {
    static final int TYPE = 4;

    StartupEvent(Builder builder) {
        super(builder);
    }

    static Builder builder() {
        return new Builder();
    }

    @Override
    int getType() {
        return TYPE;
    }

    /** Builds a {@link StartupEvent}. */
    static final class Builder extends QueryBuilderBase<Builder, StartupEvent> {
        @Override
        public StartupEvent build() {
            return new StartupEvent(this);
        }
    }
}
