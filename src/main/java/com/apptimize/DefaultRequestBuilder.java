/*
 * Concrete builder whose self returns this, fixing the generic type of RequestBuilder.
 */
package com.apptimize;

class DefaultRequestBuilder extends RequestBuilder<DefaultRequestBuilder> {
    @Override
    protected DefaultRequestBuilder self() {
        return this;
    }
}
