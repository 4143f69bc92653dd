/*
 * A visitor that records, for each value name, the value node and the id of the experiment that
 * set it. It does this for every UpdateEvent node that the two optional filters let through.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/** Collects the plain values (of nodes without a variant) that targeting does not exclude. */
class SimpleValueCollector extends VisitorAdapter {
    final Map<String, ExperimentValue> values;
    final Map<String, Long> experimentIds;
    final List<ExperimentInfo> experimentInfos;
    final Environment environment;
    ValueFilter valueFilter;
    /**
     * Both filters stay null unless set from outside, and a null filter lets every node through.
     */
    TargetingStack conditionFilter;

    SimpleValueCollector(Map<String, ExperimentValue> values, Map<String, Long> experimentIds,
                         List<ExperimentInfo> experimentInfos, Environment environment) {
        this.values = values;
        this.experimentIds = experimentIds;
        this.experimentInfos = experimentInfos;
        this.environment = environment;
    }

    @Override
    public void visit(ViewFilter node) {
        if (!(node instanceof UpdateEvent)) {
            return;
        }
        // A node is skipped when valueFilter reports not current or when conditionFilter reports
        // isVisible.
        if ((valueFilter != null && !valueFilter.current()) || (conditionFilter != null && conditionFilter.isVisible())) {
            return;
        }
        UpdateEvent experiment = (UpdateEvent) node;
        putValues(experiment, experiment.getId(), values, experimentIds);
    }

    /** Puts each value of the experiment node by name, and the experiment id under each name. */
    static void putValues(UpdateEvent experiment, long id, Map<String, ExperimentValue> values,
                          Map<String, Long> experimentIds) {
        for (TrackEvent event : experiment.getEvents()) {
            if (event instanceof ExperimentValue) {
                ExperimentValue value = (ExperimentValue) event;
                // A later node setting the same name overwrites both maps together. So for "color"
                // set by experiment 1 and then experiment 2, values and experimentIds both end up
                // with experiment 2's entry.
                values.put(value.getName(), value);
                experimentIds.put(value.getName(), id);
            }
        }
    }
}
