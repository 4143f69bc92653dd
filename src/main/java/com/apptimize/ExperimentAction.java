/*
 * Pairs an optional name with a GoalTarget and converts them to and from a JSON object under
 * "name" and "target".
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** An action of an experiment config: a named step that applies its target's goals. */
class ExperimentAction {
    static final String KEY_NAME = "name";
    static final String KEY_TARGET = "target";

    final String name;
    final GoalTarget target;

    ExperimentAction(String name, GoalTarget target) {
        this.name = name;
        this.target = target;
    }

    static ExperimentAction fromJson(JSONObject json) throws JSONException {
        // A missing name reads as null, and a missing or non-object target reaches
        // GoalTarget.fromJson as null. When the action is written back, put with a null name
        // removes the key instead of storing JSON null.
        return new ExperimentAction(json.optString(KEY_NAME, null), GoalTarget.fromJson(json.optJSONObject(KEY_TARGET)));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_NAME, name);
        json.put(KEY_TARGET, target.toJson());
        return json;
    }
}
