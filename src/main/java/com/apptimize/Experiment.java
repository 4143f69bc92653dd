package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public interface Experiment {
    JSONObject toJson();
    List<EventRecord> getRules();
    void apply(boolean isOverride, Set<Experiment> inactiveExperiments);
    IdGenerator getVariant();

    void collectInto(Set<Experiment> result);
}
