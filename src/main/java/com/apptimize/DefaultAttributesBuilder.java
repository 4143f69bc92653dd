package com.apptimize;

class DefaultAttributesBuilder extends AttributesBuilderBase<DefaultAttributesBuilder> {
    DefaultAttributesBuilder(BuilderAccess access) {
        this();
    }

    private DefaultAttributesBuilder() {
    }

    @Override
    protected DefaultAttributesBuilder self() {
        return this;
    }
}
