package com.apptimize;

class DefaultListBuilder extends ListBuilderBase<DefaultListBuilder> {

    private DefaultListBuilder() {
    }

    @Override
    protected DefaultListBuilder self() {
        return this;
    }

    DefaultListBuilder(BuilderAccess access) {
        this();
    }

}
