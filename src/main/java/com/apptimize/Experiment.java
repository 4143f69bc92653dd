/*
 * Contract for an experiment: JSON form, event record chain, reapplying with an override flag and
 * an inactive set, and collecting descendants.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public interface Experiment {
    JSONObject toJson();
    List<EventRecord> getEventChain();
    void reapply(boolean isOverride, Set<Experiment> inactiveExperiments);
    IdGenerator getState();

    void collectDescendants(Set<Experiment> result);
}
