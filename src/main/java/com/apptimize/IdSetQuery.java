/*
 * A debug entry carrying a sorted set of ids and a maximum size, written out as the "max" and
 * "ids" JSON fields.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/** Entry carrying a set of ids (e.g. of experiments) and the most ids it may hold. */
class IdSetQuery extends DebugFlags {
    static final int TYPE = 16;

    final int maxSize;
    final Set<Long> ids;

    @SuppressWarnings("unchecked")
    IdSetQuery(IdSetBuilderBase<?> builder) {
        super(builder);
        this.maxSize = builder.maxSize;
        Set<Long> given = builder.ids;
        // The ids are copied into a TreeSet, so they are sorted ascending and later changes to the
        // builder's set do not show. Null gives an empty set, and a null element makes the copy
        // throw.
        this.ids = given == null ? Collections.<Long>emptySet() : Collections.unmodifiableSet(new TreeSet<>(given));
    }

    @Override
    int getType() {
        return TYPE;
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        JSONArray list = new JSONArray();
        for (Long id : ids) {
            list.put(id.longValue());
        }
        json.put("max", maxSize);
        json.put("ids", list);
    }
}
