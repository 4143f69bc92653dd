/*
 * Experiment value tied to one choice id, which is written into the value's JSON form.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A variable value that belongs to one choice of the variable; only that choice may use it. */
class ChoiceValue extends ExperimentValue {
    static final String KEY_CHOICE_ID = "choiceId";

    private final String choiceId;

    ChoiceValue(String name, String type, Object value, boolean useDefault, String choiceId, EventSource source, EventScope scope) {
        super(name, type, value, useDefault, source, scope);
        this.choiceId = choiceId;
    }

    String choiceId() {
        return choiceId;
    }

    @Override
    JSONObject toJson() throws JSONException {
        // Starts from the base JSON so that all shared fields stay. On Android, JSONObject.put
        // with a null id removes the key, so a null choice id leaves "choiceId" absent.
        JSONObject json = super.toJson();
        json.put(KEY_CHOICE_ID, choiceId);
        return json;
    }
}
