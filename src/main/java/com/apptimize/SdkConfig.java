/*
 * Holds one set of server-sent SDK settings as final fields, boxed so that a setting can be absent
 * (null). The three shared constants are separate instances that carry the same defaults.
 * getValues lays every field out under a fixed name, in a fixed order, for checksumming and JSON
 * output. getVariables hands back the same attribute map.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK settings the server sends for this user: session and upload timing, the keys turned
 * on or off, allow and block lists, and attributes (which also hold the user key and the
 * templates of variables). Built with ConfigBuilder; immutable.
 */
class SdkConfig implements java.io.Serializable {
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, which is thirty minutes; the upload interval below is 60,000
     * ms, one minute.
     */
    static final long DEFAULT_SESSION_INTERVAL = 30L * 60L * 1000L;
    static final long DEFAULT_UPLOAD_INTERVAL = 60L * 1000L;
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, seven days; the retry TTL below is 86,400,000 ms,
     * one day.
     */
    static final long DEFAULT_MAX_EVENT_AGE = 7L * 24L * 60L * 60L * 1000L;
    static final long DEFAULT_RETRY_TTL = 24L * 60L * 60L * 1000L;

    /** The settings before the server sent any. */
    static final SdkConfig DEFAULTS = defaultConfig();
    /** What a holder starts with. */
    static final SdkConfig INITIAL = defaultConfig();
    /** Merged over the current settings to drop what the server sent. */
    static final SdkConfig RESET = defaultConfig();

    final Long sessionInterval;
    final Long uploadInterval;
    final Long maxEventAge;
    final Long retryTtl;
    final List<String> enabledKeys;
    final List<String> disabledKeys;
    final List<String> whitelist;
    final List<String> blacklist;
    final Map<String, String> attributes;

    /**
     * The lists are stored as passed, so the caller hands them over and must not change them
     * afterwards; only the attribute map is copied.
     */
    SdkConfig(Long sessionInterval, Long uploadInterval, Long maxEventAge, Long retryTtl,
              List<String> enabledKeys, List<String> disabledKeys, List<String> whitelist,
              List<String> blacklist, Map<String, String> attributes) {
        this.sessionInterval = sessionInterval;
        this.uploadInterval = uploadInterval;
        this.maxEventAge = maxEventAge;
        this.retryTtl = retryTtl;
        this.enabledKeys = enabledKeys;
        this.disabledKeys = disabledKeys;
        this.whitelist = whitelist;
        this.blacklist = blacklist;
        // A null map stays null. Otherwise a copy is wrapped unmodifiable, so later changes to the
        // caller's map do not show here, and its key order is that of a HashMap rather than the
        // caller's.
        this.attributes = attributes == null ? null : Collections.unmodifiableMap(new HashMap<String, String>(attributes));
    }

    private static SdkConfig defaultConfig() {
        return new SdkConfig(DEFAULT_SESSION_INTERVAL, DEFAULT_UPLOAD_INTERVAL, DEFAULT_MAX_EVENT_AGE,
                DEFAULT_RETRY_TTL, Collections.<String>emptyList(), Collections.<String>emptyList(),
                Collections.<String>emptyList(), Collections.<String>emptyList(),
                Collections.<String, String>emptyMap());
    }

    /** The variable templates (kept among the attributes). */
    Map<String, String> getVariables() {
        return attributes;
    }

    /** All settings by name, for the checksum and for JSON. */
    Map<String, Object> getValues() {
        // LinkedHashMap keeps the order of the puts, so every call yields the same key sequence;
        // null settings are still put under their names, with a null value.
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        values.put("sessionInterval", sessionInterval);
        values.put("uploadInterval", uploadInterval);
        values.put("maxEventAge", maxEventAge);
        values.put("retryTtl", retryTtl);
        values.put("enabledKeys", enabledKeys);
        values.put("disabledKeys", disabledKeys);
        values.put("whitelist", whitelist);
        values.put("blacklist", blacklist);
        values.put("attributes", attributes);
        return values;
    }
}
