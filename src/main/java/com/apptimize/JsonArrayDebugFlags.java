package com.apptimize;

import org.json.JSONArray;

/** A description-tree node whose value is a JSON array of drawable descriptions. */
class JsonArrayDebugFlags extends DebugFlags2<JSONArray> {
    final ResourceProvider provider;

    JsonArrayDebugFlags(ResourceProvider provider) {
        super(JsonArrayDebugFlags.class.getSimpleName(), JSONArray.class);
        this.provider = provider;
    }
}
