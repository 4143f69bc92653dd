/*
 * Wraps a list of ExperimentInfo in a Details holder and converts it to and from a JSON object
 * whose only key is "experiments".
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** One group of a {@link GroupedEvent}: the experiments recorded together. */
class EventGroup {
    private static final String KEY_EXPERIMENTS = "experiments";

    /** What the group holds. */
    static class Details {
        final List<ExperimentInfo> experiments;

        Details(List<ExperimentInfo> experiments) {
            // The list is wrapped, not copied, so it is read-only here but still reflects changes
            // the caller makes to the original; null becomes an empty list.
            this.experiments = experiments != null
                    ? Collections.unmodifiableList(experiments)
                    : Collections.<ExperimentInfo>emptyList();
        }
    }

    final Details details;

    EventGroup(List<ExperimentInfo> experiments) {
        this.details = new Details(experiments);
    }

    static EventGroup fromJson(JSONObject json) throws JSONException {
        // getJSONArray throws when "experiments" is missing, so a group without it fails to parse.
        return new EventGroup(ExperimentInfo.fromJsonArray(json.getJSONArray(KEY_EXPERIMENTS)));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_EXPERIMENTS, ExperimentInfo.toJsonArray(details.experiments));
        return json;
    }
}
