/*
 * A visitor that acts only on UpdateEvent nodes, and only while idSetFilter is set and reports
 * true. When combinedFilter is set and its current value is false, the node's id is logged and
 * added to the set. The three filter fields are never assigned here, and a null combinedFilter
 * means nothing is excluded.
 */
package com.apptimize;

import java.util.Set;

/** Notes the experiment nodes whose id is enabled but which targeting or time windows leave out. */
class ExclusionCollector extends VisitorAdapter {
    static final String TAG = ExclusionCollector.class.getSimpleName();

    final Set<Long> excluded;
    TargetingStack conditionFilter;
    IdStateStack idSetFilter;
    CombinedFilter combinedFilter;

    /** @param excluded where excluded ids go; null to only log them */
    ExclusionCollector(Set<Long> excluded) {
        this.excluded = excluded;
    }

    @Override
    public void visit(ViewFilter node) {
        if (!(node instanceof UpdateEvent) || idSetFilter == null || !idSetFilter.getValue()) {
            return;
        }
        if (combinedFilter != null && !combinedFilter.current()) {
            long id = ((UpdateEvent) node).getId();
            Logger.debug(TAG, "Experiment " + id + " excluded"
                    + (conditionFilter != null && conditionFilter.isVisible() ? " by targeting" : ""));
            if (excluded != null) {
                excluded.add(id);
            }
        }
    }
}
