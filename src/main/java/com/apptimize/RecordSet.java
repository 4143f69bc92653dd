/*
 * Holds update and removal records together with inclusion and exclusion conditions and an
 * optional timestamp. fromJson reads all five from JSON. getUpdatesFor and getRemovalsFor pass the
 * context through isTargeted and return either the stored array or an empty one. Exclusions are
 * checked before inclusions.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Visual-change records of the experiment data: the updates and removals that apply when the
 * targeting (inclusions, exclusions) matches.
 */
class RecordSet implements ArrayDataSource {
    static final String KEY_UPDATES = "updates";
    static final String KEY_REMOVALS = "removals";
    static final String KEY_INCLUSIONS = "inclusions";
    static final String KEY_EXCLUSIONS = "exclusions";
    static final String KEY_TIMESTAMP = "timestamp";

    private final JSONArray updates;
    private final JSONArray removals;
    private final List<Condition> inclusions;
    private final List<Condition> exclusions;
    private final Long timestamp;

    RecordSet(JSONArray updates, JSONArray removals, List<Condition> inclusions, List<Condition> exclusions,
              Long timestamp) {
        // Missing arrays become empty ones, so the record getters never return null; the condition
        // lists stay null, and the list getters turn that into an empty list.
        this.updates = updates == null ? new JSONArray() : updates;
        this.removals = removals == null ? new JSONArray() : removals;
        this.inclusions = inclusions;
        this.exclusions = exclusions;
        this.timestamp = timestamp;
    }

    static RecordSet fromJson(JSONObject json, Environment environment) throws JSONException {
        // The timestamp stays null rather than 0 when the key is absent.
        Long timestamp = json.has(KEY_TIMESTAMP) ? json.getLong(KEY_TIMESTAMP) : null;
        return new RecordSet(json.optJSONArray(KEY_UPDATES), json.optJSONArray(KEY_REMOVALS),
                ExperimentDataStore.parseConditions(json.optJSONArray(KEY_INCLUSIONS), environment),
                ExperimentDataStore.parseConditions(json.optJSONArray(KEY_EXCLUSIONS), environment), timestamp);
    }

    /** Whether the records apply in the given context: no exclusion holds and every inclusion holds. */
    boolean isTargeted(RequestParams params) {
        if (exclusions != null) {
            for (Condition condition : exclusions) {
                // An exclusion that evaluates to null does not exclude; only a definite true does.
                Boolean result = condition.evaluate(params);
                if (result != null && result) {
                    return false;
                }
            }
        }
        if (inclusions != null) {
            for (Condition condition : inclusions) {
                // An inclusion must be definitely true, and null counts as not met; e.g.
                // inclusions evaluating to [true, null] give false, while no conditions at all
                // give true.
                Boolean result = condition.evaluate(params);
                if (result == null || !result) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public JSONArray getUpdatesFor(RequestParams params) {
        // A match returns the stored array itself, so a caller that changes it changes this set; a
        // miss returns a new empty array on each call.
        return isTargeted(params) ? updates : new JSONArray();
    }

    @Override
    public JSONArray getRemovalsFor(RequestParams params) {
        return isTargeted(params) ? removals : new JSONArray();
    }

    @Override
    public Long getTimestamp() {
        return timestamp;
    }

    @Override
    public List<Condition> getExclusions() {
        // A new empty list on each call when none were given; otherwise the stored list itself.
        return exclusions == null ? new ArrayList<Condition>() : exclusions;
    }

    @Override
    public List<Condition> getInclusions() {
        return inclusions == null ? new ArrayList<Condition>() : inclusions;
    }
}
