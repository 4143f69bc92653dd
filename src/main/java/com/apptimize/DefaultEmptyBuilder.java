/*
 * Concrete IntervalBuilder whose self() returns this, closing the generic self-type for chaining.
 */
package com.apptimize;

class DefaultEmptyBuilder extends IntervalBuilder<DefaultEmptyBuilder> {
    @Override
    protected DefaultEmptyBuilder self() {
        return this;
    }
}
