/*
 * Keeps a map from feature flag names to on/off values, evaluates rule objects against request
 * params, and saves the map as a JSON string in stored preferences. The constructor reads the last
 * saved map back, so flags are available after a restart before the next update. Each update
 * replaces the whole map, so flags missing from the new rules disappear. The map handed out is
 * unmodifiable and is replaced rather than changed, so a caller's reference keeps showing the
 * values it had when it was read.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Feature flags: evaluated from the experiment data's flag rules and kept in the store's preferences. */
class FlagStore {
    static final String TAG = FlagStore.class.getSimpleName();
    private static final String KEY = "flags";

    /** A flag's rule: on when enabled and all its conditions hold. */
    static final class Rule {
        final boolean enabled;
        final List<Condition> conditions;

        Rule(boolean enabled, List<Condition> conditions) {
            this.enabled = enabled;
            this.conditions = conditions;
        }

        /**
         * Stops at the first condition that gives false or null, so an unknown result counts as
         * off. An enabled rule with a null or empty condition list is on. Example: an enabled rule
         * whose conditions give [true, null] evaluates to false.
         */
        boolean evaluate(RequestParams params) {
            if (!enabled) {
                return false;
            }
            if (conditions != null) {
                for (Condition condition : conditions) {
                    Boolean result = condition.evaluate(params);
                    if (result == null || !result) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    private final Context2 storage;
    private Map<String, Boolean> flags;

    FlagStore(Context2 storage, Environment environment) {
        this.storage = storage;
        this.flags = load();
    }

    private Map<String, Boolean> load() {
        Map<String, Boolean> result = new HashMap<>();
        // A missing key, meaning nothing has been saved yet, skips parsing and yields an empty
        // map.
        String stored = storage.getStoredData().getString(KEY, null);
        if (stored != null) {
            try {
                JSONObject json = new JSONObject(stored);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    result.put(key, json.getBoolean(key));
                }
            } catch (JSONException e) {
                // Bad JSON or a non-boolean value keeps the entries already read before the
                // failure and drops the rest.
                Logger.warn(TAG, "Dropping unreadable flags", e);
            }
        }
        return Collections.unmodifiableMap(result);
    }

    /** Evaluates the rules in the given context and keeps (and writes) the result. */
    synchronized void update(Map<String, Rule> rules, RequestParams params) {
        Map<String, Boolean> result = new HashMap<>();
        // Null rules store and save an empty map, which clears every flag.
        if (rules != null) {
            for (Map.Entry<String, Rule> entry : rules.entrySet()) {
                result.put(entry.getKey(), entry.getValue().evaluate(params));
            }
        }
        flags = Collections.unmodifiableMap(result);
        // Saved as a JSON object mapping each name to a boolean, the same shape that load() reads
        // back under the same key.
        storage.getStoredData().edit().putString(KEY, new JSONObject(result).toString()).apply();
    }

    synchronized Map<String, Boolean> getFlags() {
        return flags;
    }

    synchronized Map<String, Boolean> getAll() {
        return flags;
    }
}
