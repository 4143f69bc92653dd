/*
 * Bundles the outcome of applying experiment data into an immutable snapshot. Every collection
 * passed in is copied and wrapped at construction, and null becomes empty. The snapshot serves
 * these values through getters and reports the enabled experiments as its exposure ids. It can
 * also look up the enabled experiments in the state's data to build one summary for each.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the applied experiment data means for this user: the state it came from, the variable
 * values (running and all), the experiment id of each variable, the enabled experiments and
 * variations.
 */
class ExperimentSnapshot implements ExposureSource {
    private final ExperimentState state;
    private final Map<String, ExperimentValue> runningValues;
    private final Map<String, ExperimentValue> allValues;
    private final Map<String, Long> experimentIds;
    private final Set<Long> enabledExperiments;
    private final Set<String> enabledVariations;

    ExperimentSnapshot(ExperimentState state, Map<String, ExperimentValue> runningValues,
                       Map<String, ExperimentValue> allValues, Map<String, Long> experimentIds,
                       Set<Long> enabledExperiments, Set<String> enabledVariations,
                       List<ExperimentInfo> queuedExperiments) {
        this.state = state;
        // Copies are taken so that later changes to the caller's maps and sets do not alter the
        // snapshot.
        this.runningValues = unmodifiable(runningValues);
        this.allValues = unmodifiable(allValues);
        this.experimentIds = experimentIds == null
                ? Collections.<String, Long>emptyMap() : Collections.unmodifiableMap(new HashMap<>(experimentIds));
        this.enabledExperiments = enabledExperiments == null
                ? Collections.<Long>emptySet() : Collections.unmodifiableSet(new HashSet<>(enabledExperiments));
        this.enabledVariations = enabledVariations == null
                ? Collections.<String>emptySet() : Collections.unmodifiableSet(new HashSet<>(enabledVariations));
    }

    private static Map<String, ExperimentValue> unmodifiable(Map<String, ExperimentValue> values) {
        return values == null
                ? Collections.<String, ExperimentValue>emptyMap() : Collections.unmodifiableMap(new HashMap<>(values));
    }

    ExperimentState getState() {
        return state;
    }

    Map<String, ExperimentValue> getRunningValues() {
        return runningValues;
    }

    Map<String, ExperimentValue> getAllValues() {
        return allValues;
    }

    Map<String, Long> getExperimentIds() {
        return experimentIds;
    }

    Set<Long> getEnabledExperiments() {
        return enabledExperiments;
    }

    Set<String> getEnabledVariations() {
        return enabledVariations;
    }

    @Override
    public Set<Long> getIds() {
        // The exposure ids are exactly the enabled experiment ids, the same unmodifiable set that
        // getEnabledExperiments returns.
        return enabledExperiments;
    }

    /** One summary per enabled experiment found in the state's data. */
    List<EventSummary> getEventSummaries() {
        List<EventSummary> result = new ArrayList<>();
        DataSource source = state == null ? null : state.getDataSource();
        // With no state, or when the data is not an ExperimentDataStore, the result is empty.
        if (!(source instanceof ExperimentDataStore)) {
            return result;
        }
        // The order follows the HashSet copy and so is not defined, and each id costs a full tree
        // scan in findExperiment.
        for (Long id : enabledExperiments) {
            UpdateEvent experiment = ((ExperimentDataStore) source).findExperiment(id);
            // Enabled ids that have no experiment node in the data are skipped.
            if (experiment != null) {
                result.add(new EventSummary(id, experiment.getName(), experiment.getVariantName()));
            }
        }
        return result;
    }
}
