/*
 * Event entry of type 12 whose only payload is an int flag set, taken from its OptionsBuilder and
 * written under "flags".
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Marker entry carrying flags, e.g. that the store's batch limit was reached. */
class QueryOptions extends DebugFlags {
    static final int TYPE = 12;

    final int flags;

    QueryOptions(OptionsBuilder<?> builder) {
        super(builder);
        // The flags are read once at construction, so later changes to the builder are not
        // reflected.
        this.flags = OptionsBuilder.flagsOf(builder);
    }

    @Override
    int getType() {
        return TYPE;
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        json.put("flags", flags);
    }
}
