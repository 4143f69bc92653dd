/*
 * Records, as a debug entry, the time of the experiment configuration that was used. The nested
 * builder collects that time, and build() passes the builder to the constructor, which copies the
 * time along with the base fields.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Entry recording that the experiment configuration of the given time was used. */
class FetchConfigEvent extends DebugFlags {
    static final int TYPE = 3;

    final long time;

    FetchConfigEvent(Builder builder) {
        super(builder);
        this.time = builder.time;
    }

    static Builder builder() {
        return new Builder();
    }

    @Override
    int getType() {
        return TYPE;
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        json.put("time", time);
    }

    /** Builds a {@link FetchConfigEvent}. */
    static final class Builder extends QueryBuilderBase<Builder, FetchConfigEvent> {
        /**
         * Stays zero unless setTime is called before build(), since this is a plain long with no
         * other initializer.
         */
        long time;

        Builder setTime(long time) {
            this.time = time;
            return this;
        }

        @Override
        public FetchConfigEvent build() {
            return new FetchConfigEvent(this);
        }
    }
}
