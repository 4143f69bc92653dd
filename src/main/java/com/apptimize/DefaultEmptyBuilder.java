package com.apptimize;

class DefaultEmptyBuilder extends IntervalBuilder<DefaultEmptyBuilder> {

    private DefaultEmptyBuilder() {
    }

    @Override
    protected DefaultEmptyBuilder self() {
        return this;
    }

    DefaultEmptyBuilder(BuilderAccess access) {
        this();
    }

}
