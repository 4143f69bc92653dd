package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Condition data source: a named device property (device attributes, then the device configuration). */
class PropertyDataSource extends ApptimizeAction {
    static final String TAG = PropertyDataSource.class.getSimpleName();

    private final String name;

    PropertyDataSource(String name) {
        super(null);
        this.name = name;
    }

    @Override
    public Object resolve(RequestParams params) {
        if (params.getDeviceAttributes().containsKey(name)) {
            return params.getDeviceAttributes().get(name);
        }
        ConfigHolder config = params.getConfigHolder();
        if (config != null && config.contains(name)) {
            return config.get(name);
        }
        return null;
    }

    @Override
    public void readFrom(JSONObject json) {
        try {
            json.put(Condition.KEY_PROPERTY, name);
        } catch (JSONException e) {
            Logger.error(TAG, "cannot write property name", e);
        }
    }

    @Override
    public void run() {
        Logger.debug(TAG, "no value for property " + name);
    }
}
