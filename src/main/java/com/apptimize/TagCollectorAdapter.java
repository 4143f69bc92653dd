/*
 * Walks the tree depth first: each node is collected, then each child is visited through
 * child.matches(this), and the result is read as this visitor's failure flag.
 */
package com.apptimize;

import java.util.List;

/**
 * Walks a config tree and feeds every targeted node to a TagCollector. Returns true when some
 * tag key could not be resolved.
 */
class TagCollectorAdapter extends AbstractVisitor {
    final TagCollector collector;

    TagCollectorAdapter(TagCollector collector) {
        this.collector = collector;
    }

    @Override
    public boolean accept(ViewFilter node) {
        boolean failed = false;
        if (node instanceof Versioned && !collector.collect((Versioned) node)) {
            failed = true;
        }
        List<ViewFilter> children = node.getChildren();
        if (children != null) {
            for (ViewFilter child : children) {
                // Every child is visited even after a failure, so all keys are still gathered; one
                // failing descendant makes the whole subtree report true.
                if (child.matches(this)) {
                    failed = true;
                }
            }
        }
        return failed;
    }
}
