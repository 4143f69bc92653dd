/*
 * Keeps the metrics of one variant and moves them to and from JSON. fromJson rebuilds an
 * UpdateEvent from stored fields, with source and scope set to DEFAULT and no tracked values, and
 * hands the stored metrics object to the constructor, which loads it into a fresh Metrics. toJson
 * writes the same keys back and leaves out the null ones, so a round trip keeps them absent. Every
 * Metrics method locks on the Metrics object, so record calls from several threads and toJson see
 * consistent maps.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The metrics gathered for one experiment variant the user is in: the variant (its config
 * node), its identity, the values and running totals recorded while it runs, and whether
 * the user has run it.
 */
class TrackedEvent {
    static final String TAG = TrackedEvent.class.getSimpleName();

    private static final String KEY_ID = "id";
    private static final String KEY_VARIANT_ID = "variantId";
    private static final String KEY_NAME = "name";
    private static final String KEY_VARIANT_NAME = "variantName";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_METRICS = "metrics";

    /**
     * The node this entry tracks; descriptor is derived from it once, at construction.
     */
    final UpdateEvent updateEvent;
    final Descriptor descriptor;
    final Metrics metrics;

    TrackedEvent(UpdateEvent updateEvent, JSONObject data) {
        this.updateEvent = updateEvent;
        this.descriptor = new Descriptor(updateEvent);
        this.metrics = new Metrics();
        // With no stored metrics the entry starts empty: no values, no totals and run false.
        if (data != null) {
            metrics.load(data);
        }
    }

    /** Marks that the user has run this variant; recording goes on. */
    void markRun() {
        metrics.markRun();
    }

    static TrackedEvent fromJson(JSONObject json, Environment environment) throws JSONException {
        // The id key is required: getLong throws JSONException when it is missing, while the other
        // fields are optional and become null.
        long id = json.getLong(KEY_ID);
        Long variantId = json.has(KEY_VARIANT_ID) ? json.getLong(KEY_VARIANT_ID) : null;
        Long timestamp = json.has(KEY_TIMESTAMP) ? json.getLong(KEY_TIMESTAMP) : null;
        UpdateEvent event = new UpdateEvent(EventSource.DEFAULT, EventScope.DEFAULT, id, variantId,
                json.optString(KEY_NAME, null), json.optString(KEY_VARIANT_NAME, null), null, timestamp);
        return new TrackedEvent(event, json.optJSONObject(KEY_METRICS));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_ID, updateEvent.getId());
        if (updateEvent.getVariantId() != null) {
            json.put(KEY_VARIANT_ID, updateEvent.getVariantId().longValue());
        }
        if (updateEvent.getName() != null) {
            json.put(KEY_NAME, updateEvent.getName());
        }
        if (updateEvent.getVariantName() != null) {
            json.put(KEY_VARIANT_NAME, updateEvent.getVariantName());
        }
        if (updateEvent.getTimestamp() != null) {
            json.put(KEY_TIMESTAMP, updateEvent.getTimestamp().longValue());
        }
        json.put(KEY_METRICS, metrics.toJson());
        return json;
    }

    @Override
    public String toString() {
        return TAG + "(" + descriptor.getKey() + ", " + descriptor.getName() + ")";
    }

    /** Which experiment variant the entry is for. */
    static final class Descriptor {
        private final String key;
        private final String name;

        Descriptor(UpdateEvent event) {
            // Example: id 42 and variant 7 give "42:7"; a null variant id is concatenated as
            // "42:null".
            this.key = event.getId() + ":" + event.getVariantId();
            this.name = event.getName();
        }

        /** Identifies the experiment variant. */
        String getKey() {
            return key;
        }

        /** The experiment's name. */
        String getName() {
            return name;
        }
    }

    /** Values recorded per event name (count and sum) and running totals per key. */
    static final class Metrics {
        private static final String KEY_VALUES = "values";
        private static final String KEY_TOTALS = "totals";
        private static final String KEY_RUN = "run";

        /**
         * Each entry is a two-slot array: slot 0 counts the recordValue calls for that name and
         * slot 1 sums their values.
         */
        private final Map<String, double[]> values = new HashMap<String, double[]>();
        private final Map<String, Double> totals = new HashMap<String, Double>();
        private boolean run;

        synchronized void recordValue(String name, double value) {
            double[] entry = values.get(name);
            if (entry == null) {
                entry = new double[2];
                values.put(name, entry);
            }
            // Example: recordValue("tap", 2.5) followed by recordValue("tap", 1.5) leaves [2.0,
            // 4.0].
            entry[0] += 1;
            entry[1] += value;
        }

        synchronized void recordDelta(String key, double delta) {
            Double total = totals.get(key);
            // A missing key starts at 0.0, so the first delta becomes the total.
            totals.put(key, (total == null ? 0.0 : total) + delta);
        }

        synchronized void markRun() {
            run = true;
        }

        /**
         * Stored entries are put over any already held under the same name; the maps are not
         * cleared first.
         */
        synchronized void load(JSONObject json) {
            try {
                JSONObject valuesJson = json.optJSONObject(KEY_VALUES);
                if (valuesJson != null) {
                    for (Iterator<String> it = valuesJson.keys(); it.hasNext(); ) {
                        String name = it.next();
                        // getJSONArray and getDouble throw on a malformed entry. The catch below
                        // then stops loading, keeps the entries read so far and leaves run
                        // unchanged.
                        JSONArray pair = valuesJson.getJSONArray(name);
                        values.put(name, new double[]{pair.getDouble(0), pair.getDouble(1)});
                    }
                }
                JSONObject totalsJson = json.optJSONObject(KEY_TOTALS);
                if (totalsJson != null) {
                    for (Iterator<String> it = totalsJson.keys(); it.hasNext(); ) {
                        String key = it.next();
                        totals.put(key, totalsJson.getDouble(key));
                    }
                }
                // A missing "run" reads as false, which matches toJson writing the key only when
                // run is true.
                run = json.optBoolean(KEY_RUN, false);
            } catch (JSONException e) {
                Logger.warn(TAG, "Stored metrics are malformed");
            }
        }

        synchronized JSONObject toJson() throws JSONException {
            JSONObject valuesJson = new JSONObject();
            for (Map.Entry<String, double[]> entry : values.entrySet()) {
                // A pair is written as [count, sum], the same order that load reads back with
                // getDouble(0) and getDouble(1).
                JSONArray pair = new JSONArray();
                pair.put(entry.getValue()[0]);
                pair.put(entry.getValue()[1]);
                valuesJson.put(entry.getKey(), pair);
            }
            JSONObject totalsJson = new JSONObject();
            for (Map.Entry<String, Double> entry : totals.entrySet()) {
                totalsJson.put(entry.getKey(), entry.getValue().doubleValue());
            }
            JSONObject json = new JSONObject();
            json.put(KEY_VALUES, valuesJson);
            json.put(KEY_TOTALS, totalsJson);
            if (run) {
                json.put(KEY_RUN, true);
            }
            return json;
        }
    }
}
