/*
 * An event entry built through its Builder. The constructor takes the shared stamps from the
 * builder through DebugFlags and adds its own name, category and properties. writeFields then adds
 * those three fields to the JSON that DebugFlags.toJson assembles.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Entry of an event tracked by the app: its name, kind and properties. */
class CustomEvent extends DebugFlags {
    /**
     * Returned by getType and written as the entry's type field.
     */
    static final int TYPE = 1;

    final String name;
    final EventType category;
    final Map<String, Object> properties;

    CustomEvent(Builder builder) {
        super(builder);
        this.name = builder.name;
        this.category = builder.category;
        // A missing property map becomes an immutable empty map. A given map is copied, so later
        // changes to the builder's map do not reach the event.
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
        // A missing category is written as JSON null rather than left out, so readers always find
        // the category key.
        json.put("category", category == null ? JSONObject.NULL : category.getName());
        json.put("properties", new JSONObject(properties));
    }

    /** Builds a {@link CustomEvent}. */
    static final class Builder extends QueryBuilderBase<Builder, CustomEvent> {
        String name;
        EventType category;
        Map<String, Object> properties;

        Builder setName(String name) {
            this.name = name;
            return this;
        }

        Builder setCategory(EventType category) {
            this.category = category;
            return this;
        }

        Builder setProperties(Map<String, Object> properties) {
            this.properties = properties;
            return this;
        }

        @Override
        public CustomEvent build() {
            return new CustomEvent(this);
        }
    }
}
