/*
 * Builds a request pipeline for one app key: the collectors go to the base pipeline, and each
 * state stack added through addFilter joins its requests.
 */
package com.apptimize;

/**
 * Walks the experiment data for one app: state stacks are pushed for each node, the collectors
 * see the node, then its children are walked.
 */
class FilteringVisitor extends RequestPipeline {
    final String appKey;

    FilteringVisitor(String appKey, EventFilter collectors) {
        super(collectors);
        this.appKey = appKey;
    }

    /**
     * Returns this, so several filters can be added in one chained expression.
     */
    FilteringVisitor addFilter(StateStack<?, ?> filter) {
        addRequest(filter);
        return this;
    }
}
