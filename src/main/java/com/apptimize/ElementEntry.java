/*
 * Holds one weighted target and converts it to and from JSON objects keyed "weight" and "target".
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** An entry of a {@link CompositeElement}: a weight and the target it leads to. */
class ElementEntry {
    static final String KEY_WEIGHT = "weight";
    static final String KEY_TARGET = "target";

    final double weight;
    final GoalTarget target;

    ElementEntry(double weight, GoalTarget target) {
        this.weight = weight;
        this.target = target;
    }

    static List<ElementEntry> fromJsonArray(JSONArray array) throws JSONException {
        List<ElementEntry> entries = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            // A missing or non-numeric weight reads as 1.0, and a missing or non-object target
            // reaches GoalTarget.fromJson as null. Entries keep the array's order, and each call
            // builds a new list.
            entries.add(new ElementEntry(json.optDouble(KEY_WEIGHT, 1.0), GoalTarget.fromJson(json.optJSONObject(KEY_TARGET))));
        }
        return entries;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_WEIGHT, weight);
        json.put(KEY_TARGET, target.toJson());
        return json;
    }
}
