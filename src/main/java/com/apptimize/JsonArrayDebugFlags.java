/*
 * A DescriptionNode named after this class's simple name whose value type is JSONArray; the
 * constructor ignores its provider argument.
 */
package com.apptimize;

import org.json.JSONArray;

/** A description-tree node whose value is a JSON array of drawable descriptions. */
class JsonArrayDebugFlags extends DescriptionNode<JSONArray> {
    JsonArrayDebugFlags(ResourceProvider provider) {
        super(JsonArrayDebugFlags.class.getSimpleName(), JSONArray.class);
    }
}
