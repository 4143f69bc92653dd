package com.apptimize;

class SelfBuilder4 extends DurationBuilder<SelfBuilder4> {
    SelfBuilder4(BuilderAccess access) {
        this();
    }

    private SelfBuilder4() {
    }

    @Override
    protected SelfBuilder4 self() {
        return this;
    }
}
