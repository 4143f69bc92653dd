/*
 * Holds one experiment variant's ids, names and variables as an immutable value and converts it to
 * and from JSON. fromJson turns each entry of the variables object into a DynamicVariable, and
 * toJson writes the values back under the same names, so infos round-trip through the array
 * helpers. collectVariables flattens the variables of many infos for callers that need all of
 * them.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Info of one experiment variant as the app sees it: its ids, names and variables. */
class ExperimentInfo {
    static final String KEY_ID = "id";
    static final String KEY_NAME = "name";
    static final String KEY_VARIANT_ID = "variantId";
    static final String KEY_VARIANT_NAME = "variantName";
    static final String KEY_VARIABLES = "variables";

    private final long id;
    private final String name;
    private final Long variantId;
    private final String variantName;
    private final List<Variable> variables;

    ExperimentInfo(long id, String name, Long variantId, String variantName, List<Variable> variables) {
        this.id = id;
        this.name = name;
        this.variantId = variantId;
        this.variantName = variantName;
        // Copies the given list before wrapping it, so later changes to the caller's list do not
        // show; null becomes an empty list.
        this.variables = variables == null
                ? Collections.<Variable>emptyList() : Collections.unmodifiableList(new ArrayList<>(variables));
    }

    static ExperimentInfo fromJson(JSONObject json) throws JSONException {
        List<Variable> variables = new ArrayList<>();
        JSONObject vars = json.optJSONObject(KEY_VARIABLES);
        if (vars != null) {
            Iterator<String> keys = vars.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each key becomes a variable that holds the raw JSON value, whatever its type.
                variables.add(new DynamicVariable(key, vars.get(key)));
            }
        }
        // A missing variantId and a JSON-null one both become null; id is required and throws if
        // absent.
        Long variantId = json.has(KEY_VARIANT_ID) && !json.isNull(KEY_VARIANT_ID) ? json.getLong(KEY_VARIANT_ID) : null;
        return new ExperimentInfo(json.getLong(KEY_ID), json.optString(KEY_NAME, null), variantId,
                json.optString(KEY_VARIANT_NAME, null), variables);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_ID, id);
        // put drops a null name, variant name or variant id, and fromJson reads the missing key
        // back as null.
        json.put(KEY_NAME, name);
        json.put(KEY_VARIANT_ID, variantId);
        json.put(KEY_VARIANT_NAME, variantName);
        JSONObject vars = new JSONObject();
        for (Variable variable : variables) {
            // Variables that are not DynamicVariable keep their names but are written as JSON
            // null.
            Object value = variable instanceof DynamicVariable ? ((DynamicVariable) variable).getValue() : null;
            vars.put(variable.getName(), value == null ? JSONObject.NULL : value);
        }
        json.put(KEY_VARIABLES, vars);
        return json;
    }

    static List<ExperimentInfo> fromJsonArray(JSONArray array) throws JSONException {
        List<ExperimentInfo> result = new ArrayList<>();
        if (array == null) {
            // A missing array gives an empty, modifiable list, never null.
            return result;
        }
        for (int i = 0; i < array.length(); i++) {
            result.add(fromJson(array.getJSONObject(i)));
        }
        return result;
    }

    static JSONArray toJsonArray(List<ExperimentInfo> infos) throws JSONException {
        JSONArray array = new JSONArray();
        // A null list yields an empty array rather than an error.
        if (infos != null) {
            for (ExperimentInfo info : infos) {
                array.put(info.toJson());
            }
        }
        return array;
    }

    /** Every variable of the given infos, in order. */
    static List<Variable> collectVariables(List<ExperimentInfo> infos) {
        List<Variable> result = new ArrayList<>();
        if (infos != null) {
            for (ExperimentInfo info : infos) {
                // Variables are appended info by info, so duplicate names across infos are all
                // kept.
                result.addAll(info.variables);
            }
        }
        return result;
    }
}
