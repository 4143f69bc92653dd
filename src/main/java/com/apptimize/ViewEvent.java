/*
 * Config-tree node that holds an experiment's info, its any and all condition lists, and its
 * children. A visit passes it to the filter's ViewEvent overload. Unlike UpdateEvent, it stores
 * the lists as given, without copying them.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * A config-tree node for one experiment as the app shows it: the experiment's info and the
 * conditions of which any / all must hold for it to apply.
 */
class ViewEvent implements ViewFilter {
    private final List<Condition> anyConditions;
    private final List<Condition> allConditions;
    private final ExperimentInfo experimentInfo;
    private final List<ViewFilter> children;

    ViewEvent(List<Condition> anyConditions, List<Condition> allConditions, ExperimentInfo experimentInfo,
              List<ViewFilter> children) {
        this.anyConditions = anyConditions;
        this.allConditions = allConditions;
        this.experimentInfo = experimentInfo;
        // Only children gets a fallback: a null list becomes empty, while null condition lists
        // stay null and their getters return null.
        this.children = children == null ? Collections.<ViewFilter>emptyList() : children;
    }

    List<Condition> getAnyConditions() {
        return anyConditions;
    }

    List<Condition> getAllConditions() {
        return allConditions;
    }

    ExperimentInfo getExperimentInfo() {
        return experimentInfo;
    }

    @Override
    public boolean matches(EventFilter eventFilter) {
        return eventFilter.accepts(this);
    }

    @Override
    public List<ViewFilter> getChildren() {
        // Returns the stored list itself, so changes made through it reach this node.
        return children;
    }
}
