package com.apptimize;

import org.json.JSONObject;

/** Runs after the MetricStore's persisted state was loaded: logs the version now held. */
class StateSyncHandler extends ResponseCallback<JSONObject> {
    static final String TAG = StateSyncHandler.class.getSimpleName();

    final MetricStore store;

    StateSyncHandler(MetricStore store, Environment environment) {
        this.store = store;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public String getCacheKey() {
        return null;
    }

    @Override
    public JSONObject getFallbackValue() {
        return null;
    }

    @Override
    public void onResult(JSONObject data) {
        Logger.debug(TAG, "State version " + store.getState().getVersion());
    }
}
