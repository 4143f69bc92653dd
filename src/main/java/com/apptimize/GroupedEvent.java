/*
 * A metric event whose value is a list of event groups, read from and written to a "groups" JSON
 * array. read() parses each array element with EventGroup.fromJson. writeFields writes each
 * group's toJson() back in the same order, so a round trip keeps the order. The base MetricEvent
 * carries the id and the numeric value.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A metric holding groups of experiment infos. */
class GroupedEvent extends MetricEvent {
    static final String TYPE = "grouped";
    private static final String KEY = "groups";

    private final List<EventGroup> groups;

    GroupedEvent(long id, double value, List<EventGroup> groups) {
        super(id, value);
        // The list is copied before it is wrapped, so later changes to the caller's list do not
        // reach the event; null gives an empty list.
        this.groups = groups != null
                ? Collections.unmodifiableList(new ArrayList<>(groups))
                : Collections.<EventGroup>emptyList();
    }

    static GroupedEvent read(long id, double value, JSONObject json) throws JSONException {
        List<EventGroup> groups = new ArrayList<>();
        // A missing "groups" key gives an event with no groups. An element that is not an object
        // makes getJSONObject throw, and that exception propagates out of read().
        JSONArray array = json.optJSONArray(KEY);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                groups.add(EventGroup.fromJson(array.getJSONObject(i)));
            }
        }
        return new GroupedEvent(id, value, groups);
    }

    Iterable<EventGroup> getValue() {
        return groups;
    }

    @Override
    protected String getEventType() {
        return TYPE;
    }

    @Override
    protected void writeFields(JSONObject json) throws JSONException {
        JSONArray array = new JSONArray();
        for (EventGroup group : groups) {
            array.put(group.toJson());
        }
        json.put(KEY, array);
    }
}
