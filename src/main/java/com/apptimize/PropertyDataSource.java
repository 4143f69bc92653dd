/*
 * Resolves a condition's named property by looking, in order, at device attributes, the config
 * holder, feature flags and then segment tags. When a name exists in several sources, the earliest
 * one wins.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Condition data source: a named property (device attributes, the device configuration, feature flags, segment tags). */
class PropertyDataSource extends ApptimizeAction {
    static final String TAG = PropertyDataSource.class.getSimpleName();

    private final String name;

    PropertyDataSource(String name) {
        this.name = name;
    }

    @Override
    public Object resolve(RequestParams params) {
        // Using containsKey rather than a null check means an attribute that is present with a
        // null value still stops the search and yields null.
        if (params.getDeviceAttributes().containsKey(name)) {
            return params.getDeviceAttributes().get(name);
        }
        ConfigHolder config = params.getConfigHolder();
        if (config != null && config.contains(name)) {
            return config.get(name);
        }
        // Feature flags (for IS_TRUE) and segment tags (for INTERSECTS) are looked up by name too.
        if (params.getFlags().containsKey(name)) {
            return params.getFlags().get(name);
        }
        // The last fallback: the segment value for the name, or null when no source has it.
        return params.getSegments().get(name);
    }

    @Override
    public void readFrom(JSONObject json) {
        try {
            // Writes the property name into the given object under Condition.KEY_PROPERTY; a write
            // failure is only logged.
            json.put(Condition.KEY_PROPERTY, name);
        } catch (JSONException e) {
            Logger.error(TAG, "cannot write property name", e);
        }
    }

    @Override
    public void run() {
        // Running this only logs, at debug level, that the property has no value.
        Logger.debug(TAG, "no value for property " + name);
    }
}
