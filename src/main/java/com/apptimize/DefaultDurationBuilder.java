package com.apptimize;

class DefaultDurationBuilder extends DurationBuilder<DefaultDurationBuilder> {
    DefaultDurationBuilder(BuilderAccess access) {
        this();
    }

    private DefaultDurationBuilder() {
    }

    @Override
    protected DefaultDurationBuilder self() {
        return this;
    }
}
