/*
 * Rule element that, besides the conditions kept by its base class, holds a fixed list of entries
 * and writes them out as an array.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/** A rule element made of entries, each leading to a target's goals. */
class CompositeElement extends RuleElement {
    private final List<ElementEntry> entries;

    CompositeElement(List<Condition> conditions, List<ElementEntry> entries) {
        super(conditions);
        // A null list becomes an empty one. A given list is wrapped read-only but not copied, so
        // later changes by the caller still show through.
        this.entries = entries == null ? Collections.<ElementEntry>emptyList() : Collections.unmodifiableList(entries);
    }

    List<ElementEntry> getEntries() {
        return entries;
    }

    @Override
    JSONObject toJson() throws JSONException {
        // Entries are added after the base fields, in list order, under KEY_ENTRIES, which comes
        // from RuleElement. An empty list writes an empty array.
        JSONObject json = super.toJson();
        JSONArray array = new JSONArray();
        for (ElementEntry entry : entries) {
            array.put(entry.toJson());
        }
        json.put(KEY_ENTRIES, array);
        return json;
    }
}
