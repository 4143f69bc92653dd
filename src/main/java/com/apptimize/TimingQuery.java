/*
 * Holds one timing entry built from a TimingBuilder. The superclass constructor takes the shared
 * fields first, then the three timing values are copied once, so later changes to the builder do
 * not reach this entry. writeFields puts them under "start", "end" and "interval".
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Entry recording the server time of an upload's response and the sequence range it covered. */
class TimingQuery extends DebugFlags {
    static final int TYPE = 9;

    final long startTime;
    final long endTime;
    final long interval;

    TimingQuery(TimingBuilder<?> builder) {
        super(builder);
        this.startTime = builder.getStartTime();
        this.endTime = builder.getEndTime();
        this.interval = builder.getInterval();
    }

    @Override
    int getType() {
        return TYPE;
    }

    @Override
    void writeFields(JSONObject json) throws JSONException {
        json.put("start", startTime);
        json.put("end", endTime);
        json.put("interval", interval);
    }
}
