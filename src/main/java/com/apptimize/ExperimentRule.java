/*
 * Represents one named experiment rule and converts it to and from JSON. fromJson parses the
 * element list, the optional fallback and the optional metric, then builds the rule. toJson writes
 * the same keys back and leaves out a fallback or metric that is null. Only the rule elements need
 * the environment for parsing.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A rule of an {@link ExperimentConfig}: a named experiment with its condition elements, the
 * fallback element used when none applies, and its metric.
 */
class ExperimentRule {
    static final String KEY_NAME = "name";
    static final String KEY_CONDITIONS = "elements";
    static final String KEY_FALLBACK = "fallback";
    static final String KEY_METRIC = "metric";

    private final String name;
    private final List<RuleElement> conditions;
    private final RuleElement fallback;
    private final MetricEvent metric;

    ExperimentRule(String name, List<RuleElement> conditions, RuleElement fallback, MetricEvent metric) {
        this.name = name;
        // The given list is wrapped, not copied, so later changes to it by the caller show
        // through; null becomes an empty list.
        this.conditions = conditions == null ? Collections.<RuleElement>emptyList() : Collections.unmodifiableList(conditions);
        this.fallback = fallback;
        this.metric = metric;
    }

    static ExperimentRule fromJson(JSONObject json, Environment environment) throws JSONException {
        List<RuleElement> elements = new ArrayList<>();
        // Elements are read under the elements key; a missing array gives a rule with no
        // conditions.
        JSONArray array = json.optJSONArray(KEY_CONDITIONS);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                elements.add(RuleElement.fromJson(array.getJSONObject(i), environment));
            }
        }
        // A fallback or metric is parsed only when its key is present; a JSON null there makes
        // getJSONObject throw.
        RuleElement fallback = json.has(KEY_FALLBACK)
                ? RuleElement.fromJson(json.getJSONObject(KEY_FALLBACK), environment) : null;
        MetricEvent metric = json.has(KEY_METRIC) ? MetricEvent.fromJson(json.getJSONObject(KEY_METRIC)) : null;
        // name is required, and its absence throws only after the elements have been parsed.
        return new ExperimentRule(json.getString(KEY_NAME), elements, fallback, metric);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_NAME, name);
        JSONArray array = new JSONArray();
        for (RuleElement element : conditions) {
            array.put(element.toJson());
        }
        // The elements array is always written, even when it is empty.
        json.put(KEY_CONDITIONS, array);
        if (fallback != null) {
            json.put(KEY_FALLBACK, fallback.toJson());
        }
        if (metric != null) {
            json.put(KEY_METRIC, metric.toJson());
        }
        return json;
    }

    String getName() {
        return name;
    }

    /**
     * Exposed as an Iterable, so callers only read the elements in order.
     */
    Iterable<RuleElement> getConditions() {
        return conditions;
    }

    RuleElement getFallback() {
        return fallback;
    }

    MetricEvent getMetric() {
        return metric;
    }
}
