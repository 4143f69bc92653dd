/*
 * Adapts an ExperimentStore to its Dispatcher. As a ResponseCallback it feeds loaded data into the
 * store, and as a Dispatcher.Source it returns the store's current JSON array. It declares itself
 * cacheable under the Dispatcher.ENTRIES key, with an empty array as the fallback.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The ExperimentStore's handler in its Dispatcher: loads the persisted entries into the store
 * when the Dispatcher starts, and supplies the store's entries when the Dispatcher persists.
 */
class EntriesUpdateHandler extends ResponseCallback<JSONArray> implements Dispatcher.Source {
    static final String TAG = EntriesUpdateHandler.class.getSimpleName();

    final ExperimentStore owner;

    EntriesUpdateHandler(ExperimentStore owner) {
        this.owner = owner;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public String getCacheKey() {
        return Dispatcher.ENTRIES;
    }

    @Override
    public JSONArray getFallbackValue() {
        return new JSONArray();
    }

    @Override
    public void onResult(JSONArray data) {
        // A null result leaves the store untouched, and a malformed array is logged and dropped
        // instead of being thrown back to the Dispatcher.
        if (data == null) {
            return;
        }
        try {
            owner.store(data);
        } catch (JSONException e) {
            Logger.warn(TAG, "Stored entries are malformed");
        }
    }

    @Override
    public Object getValue() {
        return owner.toJsonArray();
    }
}
