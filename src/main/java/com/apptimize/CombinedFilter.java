/*
 * Stack filter that derives each pushed node's Boolean from the value on top and up to three
 * optional filters. get() exposes the value currently on top, which lets the collector use this
 * filter as its gate.
 */
package com.apptimize;

/**
 * Whether the current node applies: its parent applies, it is not excluded by targeting, it is
 * inside its config time windows and, for an experiment node, its id is enabled (when ids are
 * requested at all). Also the gate of the config collector.
 */
class CombinedFilter extends StateStack<ViewFilter, Boolean> implements BooleanSupplier {
    PipelineFilter pipelineFilter;
    TargetingStack conditionFilter;
    IdStateStack idSetFilter;

    CombinedFilter() {
        // true is the starting value, so a root node with no filters set applies.
        super(ViewFilter.class, true);
    }

    @Override
    protected Boolean convert(ViewFilter node) {
        // Starts from the value currently on top, so a node under a parent that does not apply
        // never applies itself.
        boolean applies = current();
        if (conditionFilter != null && conditionFilter.isVisible()) {
            applies = false;
        }
        if (pipelineFilter != null && !pipelineFilter.current()) {
            applies = false;
        }
        // This check only affects experiment nodes, and only while the id filter holds some ids.
        // For example, with ids present and getValue() false, the node is off.
        if (node instanceof UpdateEvent && idSetFilter != null && idSetFilter.hasIds() && !idSetFilter.getValue()) {
            applies = false;
        }
        return applies;
    }

    @Override
    public boolean get() {
        return current();
    }
}
