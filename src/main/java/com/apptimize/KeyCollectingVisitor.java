/*
 * A RequestPipeline built around a KeyCollector; addFilter adds a state stack as a request and
 * returns this so calls can be chained.
 */
package com.apptimize;

/** Walks the experiment data to collect the keys of the enabled variations. */
class KeyCollectingVisitor extends RequestPipeline {
    KeyCollectingVisitor(KeyCollector collector) {
        super(collector);
    }

    KeyCollectingVisitor addFilter(StateStack<?, ?> filter) {
        addRequest(filter);
        return this;
    }
}
