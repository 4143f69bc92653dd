/*
 * Visitor that records each applying experiment node into maps and a set supplied by the caller,
 * filling them in place as the tree is walked. variantFilter and combinedFilter are never set here
 * but are read for each node, so whoever sets them must keep them matching the walk's current
 * position when visit runs. An experiment list and the environment are stored as well.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects what the applying experiment nodes mean: their ids (enabled experiments), their
 * values (by name, with the experiment id of each name) and the metric entries of those
 * experiments: the fetched one where there is one, else a new one.
 */
class ExperimentResultCollector extends VisitorAdapter {
    final Map<Long, TrackedEvent> fetched;
    final Map<Long, TrackedEvent> results;
    final Set<Long> enabledExperiments;
    final Map<String, ExperimentValue> values;
    final Map<String, Long> experimentIds;
    final List<ExperimentInfo> experimentInfos;
    final Environment environment;
    VariantFilter variantFilter;
    CombinedFilter combinedFilter;

    ExperimentResultCollector(Map<Long, TrackedEvent> fetched, Map<Long, TrackedEvent> results,
                              Set<Long> enabledExperiments, Map<String, ExperimentValue> values,
                              Map<String, Long> experimentIds, List<ExperimentInfo> experimentInfos,
                              Environment environment) {
        this.fetched = fetched;
        this.results = results;
        this.enabledExperiments = enabledExperiments;
        this.values = values;
        this.experimentIds = experimentIds;
        this.experimentInfos = experimentInfos;
        this.environment = environment;
    }

    @Override
    public void visit(ViewFilter node) {
        // Non-experiment nodes are ignored, and so is any experiment while a combined filter is
        // set and reports false; with no combined filter, every experiment counts.
        if (!(node instanceof UpdateEvent) || (combinedFilter != null && !combinedFilter.current())) {
            return;
        }
        UpdateEvent experiment = (UpdateEvent) node;
        // A current variant id overrides the node's own id; for example, a node with id 5 under a
        // filter whose current value is 9 is recorded as 9.
        long id = variantFilter != null && variantFilter.current() != null ? variantFilter.current() : experiment.getId();
        enabledExperiments.add(id);
        SimpleValueCollector.putValues(experiment, id, values, experimentIds);
        // An existing fetched entry is reused so that its earlier state carries over; otherwise a
        // fresh TrackedEvent is made with a null second argument. A repeated id overwrites the
        // earlier result.
        if (fetched != null && fetched.containsKey(id)) {
            results.put(id, fetched.get(id));
        } else {
            results.put(id, new TrackedEvent(experiment, null));
        }
    }
}
