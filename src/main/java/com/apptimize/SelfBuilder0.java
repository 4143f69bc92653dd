package com.apptimize;

class SelfBuilder0 extends AttributesBuilderBase<SelfBuilder0> {
    SelfBuilder0(BuilderAccess access) {
        this();
    }

    private SelfBuilder0() {
    }

    @Override
    protected SelfBuilder0 self() {
        return this;
    }
}
