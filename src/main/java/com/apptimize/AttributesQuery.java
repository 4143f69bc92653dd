/*
 * Describes an entry with a name and an optional attribute map, identified by type 19, which
 * writes its fields to JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/** Entry recording a named set of attributes. */
class AttributesQuery extends DebugFlags {
    static final int TYPE = 19;

    final String name;
    final Map<String, Object> attributes;

    @SuppressWarnings("unchecked")
    AttributesQuery(AttributesBuilderBase<?> builder) {
        super(builder);
        this.name = builder.name;
        this.attributes = builder.attributes;
    }

    @Override
    int getType() {
        return TYPE;
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        json.put("name", name);
        if (attributes != null) {
            json.put("attributes", new JSONObject(attributes));
        }
    }
}
