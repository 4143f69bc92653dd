/*
 * Immutable named value with a type tag and a use-default flag, built on TrackEvent with its
 * source and scope, and convertible to and from JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Value of a dynamic variable or code block that an experiment variant sets: its name, its
 * type, the value, and whether the app's default is used instead.
 */
class ExperimentValue extends TrackEvent {
    static final String KEY_NAME = "name";
    static final String KEY_TYPE = "type";
    static final String KEY_VALUE = "value";
    static final String KEY_USE_DEFAULT = "useDefault";

    private final String name;
    private final String type;
    private final Object value;
    private final boolean useDefault;

    ExperimentValue(String name, String type, Object value, boolean useDefault, EventSource source, EventScope scope) {
        super(source, scope);
        this.name = name;
        this.type = type;
        this.value = value;
        this.useDefault = useDefault;
    }

    String getName() {
        return name;
    }

    String type() {
        return type;
    }

    Object value() {
        return value;
    }

    boolean useDefault() {
        return useDefault;
    }

    static ExperimentValue fromJson(JSONObject json) throws JSONException {
        // JSON null becomes a Java null, which toJson writes back as JSON null.
        Object value = json.isNull(KEY_VALUE) ? null : json.opt(KEY_VALUE);
        // Only name is required. A missing type reads as null, useDefault defaults to false, and
        // parsed values always get the default source and scope.
        return new ExperimentValue(json.getString(KEY_NAME), json.optString(KEY_TYPE, null), value,
                json.optBoolean(KEY_USE_DEFAULT, false), EventSource.DEFAULT, EventScope.DEFAULT);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_NAME, name);
        // A null type drops the key, and fromJson reads it back as null.
        json.put(KEY_TYPE, type);
        // The value key is always present, written as JSON null when there is no value.
        json.put(KEY_VALUE, value == null ? JSONObject.NULL : value);
        json.put(KEY_USE_DEFAULT, useDefault);
        return json;
    }
}
