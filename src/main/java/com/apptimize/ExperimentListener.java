package com.apptimize;

import java.util.Map;

/** Experiment changes seen by the {@link ActivityViewManager}: a new id refreshes the views. */
class ExperimentListener implements EventListener {
    final ActivityViewManager owner;

    ExperimentListener(ActivityViewManager owner, Object marker) {
        this.owner = owner;
    }

    @Override
    public void onId(long id) {
        ActivityViewManager.access$100(owner, false);
    }

    @Override
    public void onEvent(String name, EventType type, Map<String, Object> properties) {
    }
}
