/*
 * Base for event entries. The constructor copies the builder's sequence, time stamps and session
 * id, and toJson writes them under short keys, followed by the subclass's fields from writeFields.
 * Static helpers read seq, ts and meta back from stored JSON, so the writer and the readers share
 * the key constants. The class also carries static debug settings, which loadConfig fills from
 * system properties.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base of the built event entries (the product of a {@link QueryBuilderBase}): the stamps every
 * entry carries and its JSON form in the event store. Also the holder of the SDK's debug
 * settings; the constant predicates among them stay false.
 */
abstract class DebugFlags extends BatchEntry {
    // constant predicates (never set)
    static boolean enabled;
    static boolean breakEarly;
    static boolean logPayloads;
    static boolean threadChecks;
    static boolean stackTraceChecksEnabled;
    static boolean developerModeDisabled;

    /** Whether the SDK runs when the app's properties do not say. */
    static boolean enabledByDefault = true;
    /** Server address override (e.g. a local stand-in); null = the built-in address. */
    static String serverUrl;
    /** Debug configuration read by {@link #loadConfig()}, null until loaded. */
    static Map<String, Object> config;

    /**
     * The same key names are used by toJson and by the static readers, so changing one stops
     * already stored entries from being read.
     */
    static final String KEY_TYPE = "type";
    static final String KEY_NAME = "name";
    static final String KEY_SEQUENCE = "seq";
    static final String KEY_TIMESTAMP = "ts";
    static final String KEY_CLIENT_TIME = "ct";
    static final String KEY_ELAPSED = "et";
    static final String KEY_OFFSET = "off";
    static final String KEY_METADATA = "meta";
    static final String KEY_SESSION = "session";

    /** Loads the debug configuration from the system properties named {@code apptimize.*}. */
    static synchronized void loadConfig() {
        Map<String, Object> values = new HashMap<>();
        // Takes a snapshot of the properties at call time, so later property changes need another
        // call.
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("apptimize.")) {
                // The prefix is stripped, so the property apptimize.foo is stored under the key
                // foo.
                values.put(name.substring("apptimize.".length()), System.getProperty(name));
            }
        }
        // The map is replaced whole and is unmodifiable, so a reader holding an earlier map never
        // sees it change.
        config = Collections.unmodifiableMap(values);
    }

    static long readSequence(JSONObject entry) throws JSONException {
        // getLong throws when seq is missing or cannot be read as a number, and DataListener
        // relies on this to skip such entries.
        return entry.getLong(KEY_SEQUENCE);
    }

    static long readTimestamp(JSONObject entry) {
        // A missing or non-numeric ts reads as 0.
        return entry.optLong(KEY_TIMESTAMP, 0);
    }

    static Map<String, Object> readMetadata(JSONObject entry) {
        Map<String, Object> result = new HashMap<>();
        // A missing meta object gives an empty map. Otherwise values are copied as stored, and an
        // explicit JSON null stays as JSONObject.NULL.
        JSONObject meta = entry.optJSONObject(KEY_METADATA);
        if (meta != null) {
            Iterator<String> keys = meta.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.put(key, meta.opt(key));
            }
        }
        return result;
    }

    /**
     * Not final, unlike the other stamps, so it can be changed after construction.
     */
    long sequence;
    final long timestamp;
    final long clientTime;
    final long elapsedTime;
    final long timeOffset;
    final String sessionId;

    DebugFlags(QueryBuilderBase<?, ?> builder) {
        this.sequence = builder.getSequence();
        this.timestamp = builder.getTimestamp();
        this.clientTime = builder.getClientTime();
        this.elapsedTime = builder.getElapsedTime();
        this.timeOffset = builder.getTimeOffset();
        this.sessionId = builder.getSessionId();
    }

    /** Numeric kind of the entry (12 = store-overflow marker, 14 = client disabled). */
    abstract int getType();

    String getName() {
        return getClass().getSimpleName();
    }

    /** What stays the same from one entry to the next within a session. */
    Map<String, Object> getMetadata() {
        Map<String, Object> meta = new HashMap<>();
        // Without a session id the metadata is empty.
        if (sessionId != null) {
            meta.put(KEY_SESSION, sessionId);
        }
        return meta;
    }

    /** The experiment entries this event carries for the experiment store. */
    JSONArray getExperiments() {
        JSONArray result = new JSONArray();
        Map<String, Object> meta = getMetadata();
        // Empty metadata gives an empty array, not an array holding one empty object.
        if (!meta.isEmpty()) {
            result.put(new JSONObject(meta));
        }
        return result;
    }

    /** Adds the fields of a concrete entry kind. */
    void writeFields(JSONObject json) throws JSONException {
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The common stamps are written first and writeFields runs last, so a subclass key equal
        // to one of these keys overwrites it.
        json.put(KEY_TYPE, getType());
        json.put(KEY_NAME, getName());
        json.put(KEY_SEQUENCE, sequence);
        json.put(KEY_TIMESTAMP, timestamp);
        json.put(KEY_CLIENT_TIME, clientTime);
        json.put(KEY_ELAPSED, elapsedTime);
        json.put(KEY_OFFSET, timeOffset);
        // meta is always present, written as {} when there is no session.
        json.put(KEY_METADATA, new JSONObject(getMetadata()));
        writeFields(json);
        return json;
    }
}
