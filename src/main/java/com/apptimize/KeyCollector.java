/*
 * Visitor that records "name:variant" keys of UpdateEvent nodes in a set. It skips any other node
 * type, any node for which the condition filter reports visible, and any node whose id filter has
 * ids but yields false.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/** Collects "experiment:variant" keys of the experiment nodes that apply (not excluded, id enabled). */
class KeyCollector extends VisitorAdapter {
    IdStateStack idSetFilter;
    TargetingStack conditionFilter;
    final Set<String> keys = new HashSet<>();

    @Override
    public void visit(ViewFilter node) {
        if (!(node instanceof UpdateEvent)) {
            return;
        }
        if (conditionFilter != null && conditionFilter.isVisible()) {
            return;
        }
        // When the id filter is absent or holds no ids, this check never excludes a node.
        if (idSetFilter != null && idSetFilter.hasIds() && !idSetFilter.getValue()) {
            return;
        }
        UpdateEvent experiment = (UpdateEvent) node;
        keys.add(experiment.getName() + ":" + experiment.getVariantName());
    }
}
