/*
 * Concrete builder whose self returns this, fixing the generic type of DurationBuilder.
 */
package com.apptimize;

class DefaultDurationBuilder extends DurationBuilder<DefaultDurationBuilder> {
    @Override
    protected DefaultDurationBuilder self() {
        return this;
    }
}
