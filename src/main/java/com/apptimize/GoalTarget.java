/*
 * Wraps the experiment infos (goals) that a rule entry or action leads to, and converts them to
 * and from a JSON object holding a "goals" array.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/** What a rule entry or an action leads to: the experiment infos (goals) it applies. */
class GoalTarget {
    static final String KEY_GOALS = "goals";

    final List<ExperimentInfo> goals;

    GoalTarget(List<ExperimentInfo> goals) {
        // Null becomes an empty list. Any other list is wrapped in an unmodifiable view, so later
        // changes to the caller's list still show through here.
        this.goals = goals == null ? Collections.<ExperimentInfo>emptyList() : Collections.unmodifiableList(goals);
    }

    static GoalTarget fromJson(JSONObject json) throws JSONException {
        // A null JSON object gives an empty target; what a missing goals array gives is decided by
        // ExperimentInfo.fromJsonArray.
        return new GoalTarget(json == null ? null : ExperimentInfo.fromJsonArray(json.optJSONArray(KEY_GOALS)));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_GOALS, ExperimentInfo.toJsonArray(goals));
        return json;
    }
}
