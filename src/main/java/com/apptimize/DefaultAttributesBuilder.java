/*
 * Concrete builder whose self returns this, fixing the generic type of AttributesBuilderBase.
 */
package com.apptimize;

class DefaultAttributesBuilder extends AttributesBuilderBase<DefaultAttributesBuilder> {
    @Override
    protected DefaultAttributesBuilder self() {
        return this;
    }
}
