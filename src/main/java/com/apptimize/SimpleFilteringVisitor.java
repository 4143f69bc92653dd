/*
 * A RequestPipeline around a SimpleValueCollector; addFilter adds a request and returns this, so
 * filters can be chained.
 */
package com.apptimize;

/** Walks the experiment data for the plain (non-variant) values. */
class SimpleFilteringVisitor extends RequestPipeline {
    SimpleFilteringVisitor(SimpleValueCollector collector) {
        super(collector);
    }

    SimpleFilteringVisitor addFilter(StateStack<?, ?> filter) {
        addRequest(filter);
        return this;
    }
}
