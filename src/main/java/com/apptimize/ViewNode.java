package com.apptimize;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * One node of the mirror tree that follows an activity's views.
 */
interface ViewNode extends Experiment {
    void initialize();

    void setParent(Experiment parent, Integer index);

    void freeze();

    void refreshState();

    JSONObject toJson();

    void refreshChildren();

    void collectDescendants(Set<Experiment> result);

    IdGenerator getState();

    List<EventRecord> getEventChain();

    void reapply(boolean isLostNode, Set<Experiment> staleNodes);

    void onBindingInvoked(ExposureCallSite<?, ?, ?> binding, Method method);

    void applyPrimaryStateValues();

    void applySecondaryStateValues();
}
