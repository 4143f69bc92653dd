/*
 * Concrete ListBuilderBase whose self() returns this, so chained setters yield a
 * DefaultListBuilder.
 */
package com.apptimize;

class DefaultListBuilder extends ListBuilderBase<DefaultListBuilder> {
    @Override
    protected DefaultListBuilder self() {
        return this;
    }
}
