/*
 * Holds an immutable snapshot of tracked events: a map keyed by event id, an ordered list and a
 * version number, all read from and written to JSON. fromJson parses the id map, then the list,
 * then the version, and finally merges stored overrides into the id map before building the
 * object, so overrides replace or add entries under their metric id. The constructor copies its
 * inputs into unmodifiable collections, so later changes to the caller's map or list do not reach
 * the snapshot. toJson writes the id map as an object keyed by decimal id, the list as an array,
 * and the version.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateSnapshot {
    private static final String logTag = StateSnapshot.class.getSimpleName();

    /**
     * Each key is an id that parseById checks against the id of the event's own update event.
     */
    private final Map<Long, TrackedEvent> byId;
    private final List<TrackedEvent> entries;
    private final long version;
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    // XORs each character with a repeating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 52;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    StateSnapshot(Map<Long, TrackedEvent> byId,
                  List<TrackedEvent> entries,
                  long version) {
        this.byId = Collections.unmodifiableMap(new HashMap<Long, TrackedEvent>(byId));
        this.entries = Collections.unmodifiableList(new ArrayList<TrackedEvent>(entries));
        this.version = version;
        if (byId == null || entries == null) {
            throw new NullPointerException();
        }
    }

    /**
     * An empty snapshot with version 1.
     */
    StateSnapshot() {
        this.byId = Collections.unmodifiableMap(new HashMap<Long, TrackedEvent>());
        this.entries = Collections.unmodifiableList(new ArrayList<TrackedEvent>());
        this.version = 1L;
    }

    public static StateSnapshot fromJson(JSONObject json, Environment environment) throws JSONException {
        // loadOverrides must run after parseById because it writes into the map that parseById
        // returned. A missing version or a missing entries array throws JSONException through
        // getLong and getJSONArray, while the override section is optional.
        Map<Long, TrackedEvent> byId = parseById(json, environment);
        List<TrackedEvent> entries = parseEntries(json, environment);
        long version = json.getLong(strings[9]);
        loadOverrides(json, byId);
        return new StateSnapshot(byId, entries, version);
    }

    private static Map<Long, TrackedEvent> parseById(JSONObject json, Environment environment) throws JSONException {
        boolean breakLoops = RuntimeFlags.breakLoops;
        Map<Long, TrackedEvent> result = new HashMap<Long, TrackedEvent>();
        if (!json.has(strings[6])) {
            return result;
        }

        JSONObject eventJsonById = json.getJSONObject(strings[5]);

        for (Iterator<String> it = eventJsonById.keys(); it.hasNext(); ) {
            String uid = it.next();
            final Long uidLong;
            try {
                // A key that is not a number, such as "abc", fails here and is reported as a
                // JSONException whose message is strings[4] with the key appended.
                uidLong = Long.parseLong(uid);
            }
            catch (NumberFormatException e) {
                throw new JSONException(strings[4] + uid);
            }
            JSONObject eventJson = eventJsonById.getJSONObject(uid);
            final TrackedEvent event = TrackedEvent.fromJson(eventJson, environment);

            // the key must equal the id parsed from the event body
            if (!uidLong.equals(event.updateEvent.getId())) {
                throw new JSONException(strings[3]);
            }

            result.put(Long.parseLong(uid), event);
            if (breakLoops) {
                break;
            }
        }

        return result;
    }

    /**
     * Each array element is first parsed as a full TrackedEvent; if that fails it is read again as
     * a StoredOverride and converted through EntryFactory. Elements that convert to null are
     * dropped, so the list can be shorter than the array but keeps the array's order.
     */
    private static List<TrackedEvent> parseEntries(JSONObject json, Environment environment) throws JSONException {
        boolean breakLoops = RuntimeFlags.breakLoops;
        List<TrackedEvent> eventList = new ArrayList<TrackedEvent>();
        JSONArray eventJsonArray = json.getJSONArray(strings[10]);
        for (int i = 0; i < eventJsonArray.length(); i++) {
            TrackedEvent event;
            try {
                event = TrackedEvent.fromJson(eventJsonArray.getJSONObject(i), environment);
            } catch (JSONException e) {
                event = null;
                Logger.info(logTag, strings[11]);
            }
            // If the fallback parse also fails, its JSONException aborts the whole parse.
            final TrackedEvent entry = event != null ? event : EntryFactory.toTrackedEvent(StoredOverride.fromJson(eventJsonArray.getJSONObject(i)));
            if (entry != null) {
                eventList.add(entry);
            }
            if (breakLoops) {
                break;
            }
        }
        return eventList;
    }

    private static void loadOverrides(JSONObject json, Map<Long, TrackedEvent> parsedById) throws JSONException {
        boolean breakLoops = RuntimeFlags.breakLoops;
        // optJSONObject gives null when the key is absent or not an object, and then nothing is
        // merged.
        JSONObject overrideJsonById = json.optJSONObject(strings[8]);
        if (overrideJsonById == null) {
            return;
        }

        for (Iterator<String> it = overrideJsonById.keys(); it.hasNext(); ) {
            String uid = it.next();
            JSONObject overrideJson = overrideJsonById.getJSONObject(uid);
            final StoredOverride override = StoredOverride.fromJson(overrideJson);

            // the key must equal the name parsed from the override body
            if (!uid.equals(override.name)) {
                throw new JSONException(strings[7]);
            }

            // An override whose metric yields no events is skipped by addById without an error.
            EntryFactory.addById(override, parsedById);
            if (breakLoops) {
                break;
            }
        }
    }

    public synchronized JSONObject toJson() throws JSONException {
        // Builds a fresh object on each call; a JSONException from any entry's toJson propagates
        // to the caller.
        JSONObject json = new JSONObject();
        json.put(strings[0], byIdToJson());
        json.put(strings[1], entriesToJson());
        json.put(strings[2], version);
        return json;
    }

    private synchronized JSONObject byIdToJson() throws JSONException {
        boolean breakLoops = RuntimeFlags.breakLoops;
        JSONObject json = new JSONObject();
        for (Map.Entry<Long, TrackedEvent> entry : byId.entrySet()) {
            // Ids are written as decimal strings, e.g. 42L becomes "42", which Long.parseLong
            // turns back into the same key when read.
            json.put(String.valueOf(entry.getKey()), entry.getValue().toJson());
            if (breakLoops) {
                break;
            }
        }
        return json;
    }

    private synchronized JSONArray entriesToJson() throws JSONException {
        boolean breakLoops = RuntimeFlags.breakLoops;
        JSONArray jsonArray = new JSONArray();
        for (TrackedEvent event : entries) {
            jsonArray.put(event.toJson());
            if (breakLoops) {
                break;
            }
        }
        return jsonArray;
    }

    public Map<Long, TrackedEvent> getById() {
        // Returns the unmodifiable view, so any put or remove by a caller throws
        // UnsupportedOperationException and the snapshot stays unchanged.
        return byId;
    }

    public List<TrackedEvent> getEntries() {
        return entries;
    }

    public long getVersion() {
        return version;
    }
}
