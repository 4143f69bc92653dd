package com.apptimize;

class SelfBuilder5 extends RequestBuilder<SelfBuilder5> {
    SelfBuilder5(BuilderAccess access) {
        this();
    }

    private SelfBuilder5() {
    }

    @Override
    protected SelfBuilder5 self() {
        return this;
    }
}
