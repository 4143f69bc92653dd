/*
 * Hands its Dispatcher the store's state as JSON, calling getState afresh on every getValue so
 * that the latest state is what gets written.
 */
package com.apptimize;

import org.json.JSONException;

/** Supplies the MetricStore's current state when its Dispatcher persists it. */
class StateChangeHandler implements Dispatcher.Source {
    final MetricStore store;

    StateChangeHandler(MetricStore store) {
        this.store = store;
    }

    @Override
    public Object getValue() throws JSONException {
        return store.getState().toJson();
    }
}
