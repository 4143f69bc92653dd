package com.apptimize;

class DefaultRequestBuilder extends RequestBuilder<DefaultRequestBuilder> {
    DefaultRequestBuilder(BuilderAccess access) {
        this();
    }

    private DefaultRequestBuilder() {
    }

    @Override
    protected DefaultRequestBuilder self() {
        return this;
    }
}
