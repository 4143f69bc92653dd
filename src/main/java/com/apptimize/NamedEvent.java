/*
 * Event entry of type 2 that carries a name and a property map, built through its Builder on top
 * of the common stamps of QueryBuilderBase. writeFields emits the name under "event" and the
 * properties as a nested JSON object.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Entry of an internal (diagnostics) event: its name and properties. */
class NamedEvent extends DebugFlags {
    static final int TYPE = 2;

    final String name;
    final Map<String, Object> properties;

    NamedEvent(Builder builder) {
        super(builder);
        this.name = builder.name;
        // The builder's map is copied, so later changes to it do not reach the built entry; a null
        // map becomes an empty immutable one.
        this.properties = builder.properties == null
                ? Collections.<String, Object>emptyMap() : new HashMap<>(builder.properties);
    }

    static Builder builder() {
        return new Builder();
    }

    @Override
    int getType() {
        return TYPE;
    }

    @Override
    String getName() {
        return name;
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        json.put("event", name);
        // The properties are converted to JSON at write time, from this entry's own copy.
        json.put("properties", new JSONObject(properties));
    }

    /** Builds a {@link NamedEvent}. */
    static final class Builder extends QueryBuilderBase<Builder, NamedEvent> {
        String name;
        Map<String, Object> properties;

        /**
         * Returns this builder for chaining; if never called, the name stays null.
         */
        Builder setName(String name) {
            this.name = name;
            return this;
        }

        Builder setProperties(Map<String, Object> properties) {
            this.properties = properties;
            return this;
        }

        @Override
        public NamedEvent build() {
            return new NamedEvent(this);
        }
    }
}
