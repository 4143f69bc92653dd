/*
 * Holds two maps from long ids to long values: a read-only current map and a mutable pending map.
 * It converts both to and from JSON. update rebuilds both maps so they keep only ids from a given
 * set, filling ids missing from the current map with a default; putIfAbsent adds pending entries.
 * Every instance method that reads or writes the maps is synchronized on the store.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LongValueStore {
    /**
     * Starts as the shared immutable empty map and is only ever replaced by unmodifiable maps, so
     * getCurrentValues can return it directly.
     */
    private Map<Long, Long> currentValues = Collections.EMPTY_MAP;
    private Map<Long, Long> pendingValues = new HashMap();

    LongValueStore() {
    }

    private LongValueStore(Map<Long, Long> map, Map<Long, Long> map2) {
        // Both inputs are copied, so later changes to the caller's maps do not reach the store.
        this.currentValues = Collections.unmodifiableMap(new HashMap(map));
        this.pendingValues = new HashMap(map2);
    }

    static LongValueStore fromJson(JSONObject json) throws JSONException {
        // The current map is read from the JSON entry named by jsonKeys[3], and the pending map
        // from the entry named by jsonKeys[2].
        return new LongValueStore(parseLongMap(jsonKeys[3], json), parseLongMap(jsonKeys[2], json));
    }

    private static Map<Long, Long> parseLongMap(String key, JSONObject json) throws JSONException {
        boolean abort = IterationFlags.abort;
        Iterator it = JsonListConverter.toMap(key, json, Long.class).entrySet().iterator();
        Map result = new HashMap();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String entryKey = (String) entry.getKey();
            try {
                // JSON object keys are strings, so each one is parsed as a long. "42" becomes 42L,
                // while "abc" fails and is rethrown as a JSONException whose message ends with
                // that key.
                result.put(Long.valueOf(Long.parseLong(entryKey)), entry.getValue());
            } catch (NumberFormatException e) {
                throw new JSONException(jsonKeys[4] + entryKey);
            }
            if (abort) {
                break;
            }
        }
        return result;
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject json;
        json = new JSONObject();
        json.put(jsonKeys[0], mapToJson(this.currentValues));
        json.put(jsonKeys[1], mapToJson(this.pendingValues));
        return json;
    }

    private synchronized JSONObject mapToJson(Map<Long, Long> map) {
        boolean abort = IterationFlags.abort;
        Map result = new HashMap();
        for (Map.Entry entry : map.entrySet()) {
            // Keys are written back as decimal strings because JSON object keys must be strings;
            // for example, 42L becomes "42".
            result.put(String.valueOf(entry.getKey()), entry.getValue());
            if (abort) {
                break;
            }
        }
        return new JSONObject(result);
    }

    synchronized boolean update(Set<Long> ids, long defaultValue) {
        boolean abort = IterationFlags.abort;
        Map current;
        Map pending;
        Iterator it;
        current = new HashMap();
        pending = new HashMap();
        // A null id set leaves both new maps empty, so the update clears the store.
        if (ids != null) {
            it = ids.iterator();
            while (it.hasNext()) {
                Long id = (Long) it.next();
                // Ids already in the current map keep their value, and new ids get defaultValue.
                // For example, current {1:5}, ids {1,2} and default 0 give {1:5, 2:0}. Ids not in
                // the set are dropped from both maps.
                if (this.currentValues.containsKey(id)) {
                    current.put(id, this.currentValues.get(id));
                    if (abort) {
                        current.put(id, Long.valueOf(defaultValue));
                    }
                } else {
                    current.put(id, Long.valueOf(defaultValue));
                }
                try {
                    if (this.pendingValues.containsKey(id)) {
                        pending.put(id, this.pendingValues.get(id));
                    }
                    if (abort) {
                        break;
                    }
                } catch (NumberFormatException e) {
                    throw e;
                }
            }
        }
        // Returns true only if at least one map actually differs from before, so callers can skip
        // follow-up work when nothing changed.
        boolean changed = false;
        if (!this.currentValues.equals(current)) {
            this.currentValues = Collections.unmodifiableMap(current);
            changed = true;
        }
        if (!this.pendingValues.equals(pending)) {
            this.pendingValues = pending;
            changed = true;
        }
        return changed;
    }

    synchronized boolean putIfAbsent(long key, long value) {
        boolean added;
        added = false;
        try {
            // Existing pending entries are never overwritten. A key that is already present leaves
            // the map unchanged and returns false.
            if (!this.pendingValues.containsKey(Long.valueOf(key))) {
                this.pendingValues.put(Long.valueOf(key), Long.valueOf(value));
                added = true;
            }
        } catch (NumberFormatException e) {
            throw e;
        }
        return added;
    }

    synchronized boolean containsPending(long key) {
        return this.pendingValues.containsKey(Long.valueOf(key));
    }

    synchronized Map<Long, Long> getCurrentValues() {
        return this.currentValues;
    }

    synchronized Map<Long, Long> getPendingValues() {
        // This is a read-only view over the live pending map, so it still shows later putIfAbsent
        // additions until update swaps in a new map.
        return Collections.unmodifiableMap(this.pendingValues);
    }

    /**
     * Indexed by use: 0 and 1 are the keys written by toJson, 2 and 3 are the keys read by
     * fromJson, and 4 is the prefix of the bad-key error message.
     */
    private static final String[] jsonKeys = {decode(""), decode(""), decode(""), decode(""), decode("")};

    // Undoes the XOR masking applied to the string constants.
    private static String decode(String encoded) {
        // Uses the same five-step XOR cycle as the other decoders, with this class's own masks.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 63;
                    break;
                case 1:
                    mask = 70;
                    break;
                case 2:
                    mask = 91;
                    break;
                case 3:
                    mask = 57;
                    break;
                default:
                    mask = 107;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
