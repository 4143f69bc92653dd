/*
 * A JSONObject that fills itself in its constructor with a variable's key, type, current value and
 * default value. A null value is stored as JSONObject.NULL, so its key is still present. Other
 * values pass through wrap, which turns collections, arrays and maps into their JSON forms.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** One dynamic variable as the editor lists it: key, type, current and default value. */
class VariableJson extends JSONObject {
    static final String TAG = VariableJson.class.getSimpleName();

    final MessageHandler owner;

    VariableJson(MessageHandler owner, ApptimizeVar variable, String key, Object value) {
        this.owner = owner;
        try {
            put("key", key);
            put("type", VarAccessor.type(variable));
            put("value", value == null ? JSONObject.NULL : wrap(value));
            Object defaultValue = VarAccessor.defaultValue(variable);
            put("defaultValue", defaultValue == null ? JSONObject.NULL : wrap(defaultValue));
        } catch (JSONException ex) {
            // A failed put is logged, not thrown, so the object may hold only the keys written
            // before the failure.
            Logger.warn(TAG, "Could not describe variable " + key, ex);
        }
    }
}
