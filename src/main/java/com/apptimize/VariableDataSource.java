/*
 * Condition data source that names one configuration variable. resolve looks that name up in the
 * variables map of the request's configuration and returns its value. It returns null when the
 * configuration, the name, the map or the entry is missing.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Condition data source: a configuration variable holding a URL template. */
class VariableDataSource extends ApptimizeAction {
    static final String TAG = VariableDataSource.class.getSimpleName();

    private final String variableName;

    VariableDataSource(String variableName) {
        this.variableName = variableName;
    }

    String getVariableName() {
        return variableName;
    }

    @Override
    public Object resolve(RequestParams params) {
        if (params.getConfiguration() == null || variableName == null) {
            return null;
        }
        Map<String, ?> variables = params.getConfiguration().getVariables();
        return variables == null ? null : variables.get(variableName);
    }

    @Override
    public void readFrom(JSONObject json) {
        try {
            // Puts the stored name under Condition.KEY_VARIABLE in the given object; a
            // JSONException is logged here, not thrown.
            json.put(Condition.KEY_VARIABLE, variableName);
        } catch (JSONException e) {
            Logger.error(TAG, "cannot write variable name", e);
        }
    }

    @Override
    public void run() {
        Logger.debug(TAG, "no variable " + variableName);
    }
}
