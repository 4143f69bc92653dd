/*
 * Reads and writes one element of an experiment rule. fromJson parses each entry of the conditions
 * array through Condition.fromJson with the environment, and returns a CompositeElement instead
 * when an entries array is present. toJson in this class writes only the conditions list.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One condition element of an {@link ExperimentRule}: conditions to evaluate, or (as a
 * {@link CompositeElement}) entries that each lead to goals.
 */
class RuleElement {
    static final String KEY_CONDITIONS = "conditions";
    static final String KEY_ENTRIES = "entries";

    // constant predicate of the obfuscated loops (never set on purpose)
    static boolean breakLoops;

    final List<Condition> conditions;

    RuleElement(List<Condition> conditions) {
        this.conditions = conditions;
    }

    static RuleElement fromJson(JSONObject json, Environment environment) throws JSONException {
        // conditions stays null when the key is absent but becomes an empty list when the array is
        // empty. toJson writes the key back only in the second case, so the difference survives a
        // round trip.
        List<Condition> conditions = null;
        if (json.has(KEY_CONDITIONS)) {
            conditions = new ArrayList<>();
            JSONArray array = json.getJSONArray(KEY_CONDITIONS);
            for (int i = 0; i < array.length(); i++) {
                conditions.add(Condition.fromJson(array.getJSONObject(i), environment));
            }
        }
        if (json.has(KEY_ENTRIES)) {
            // The composite keeps the conditions parsed above alongside its entries.
            return new CompositeElement(conditions, ElementEntry.fromJsonArray(json.getJSONArray(KEY_ENTRIES)));
        }
        return new RuleElement(conditions);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (conditions != null) {
            json.put(KEY_CONDITIONS, Condition.toJsonArray(conditions));
        }
        return json;
    }
}
