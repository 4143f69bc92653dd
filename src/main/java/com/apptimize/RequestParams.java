/*
 * Holds the inputs for evaluating experiment conditions. Readers reach them through getters, and
 * changed copies come from the with-methods, which pass every other field on unchanged. Null maps
 * and lists are replaced by empty ones at construction, so the getters never return null for them.
 * getKeywordValues merges three attribute sources into a fresh map for URL substitution.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Immutable targeting context against which experiment conditions are evaluated: the device
 * configuration, the user and device attributes, the feature flags, the stored events, the
 * segment tags, the SDK configuration and the data version.
 */
class RequestParams {
    private final ConfigHolder configHolder;
    private final Map<String, Object> attributes;
    private final Map<String, Object> deviceAttributes;
    private final Map<String, Boolean> flags;
    private final List<Map<String, Object>> events;
    private final Map<String, Set<String>> segments;
    private final SdkConfig configuration;
    private final int version;

    RequestParams(ConfigHolder configHolder, Map<String, Object> attributes, Map<String, Object> deviceAttributes,
                  Map<String, Boolean> flags, List<Map<String, Object>> events, Map<String, Set<String>> segments,
                  SdkConfig configuration, int version) {
        this.configHolder = configHolder;
        // Non-null maps and lists are stored as passed, not copied, so later changes made by the
        // caller show through.
        this.attributes = attributes == null ? Collections.<String, Object>emptyMap() : attributes;
        this.deviceAttributes = deviceAttributes == null ? Collections.<String, Object>emptyMap() : deviceAttributes;
        this.flags = flags == null ? Collections.<String, Boolean>emptyMap() : flags;
        this.events = events == null ? Collections.<Map<String, Object>>emptyList() : events;
        this.segments = segments == null ? Collections.<String, Set<String>>emptyMap() : segments;
        this.configuration = configuration;
        this.version = version;
    }

    /**
     * Passing null to any with-method gives the copy an empty map rather than keeping the old one.
     */
    RequestParams withFlags(Map<String, Boolean> newFlags) {
        return new RequestParams(configHolder, attributes, deviceAttributes, newFlags, events, segments, configuration, version);
    }

    RequestParams withSettings(Map<String, Set<String>> newSegments) {
        return new RequestParams(configHolder, attributes, deviceAttributes, flags, events, newSegments, configuration, version);
    }

    RequestParams withVersion(long newVersion) {
        // The long is narrowed to int by dropping its high bits: 4294967301 becomes 5, and
        // 2147483648 becomes -2147483648.
        return new RequestParams(configHolder, attributes, deviceAttributes, flags, events, segments, configuration, (int) newVersion);
    }

    ConfigHolder getConfigHolder() {
        return configHolder;
    }

    Map<String, Object> getAttributes() {
        return attributes;
    }

    Map<String, Object> getDeviceAttributes() {
        return deviceAttributes;
    }

    Map<String, Boolean> getFlags() {
        return flags;
    }

    List<Map<String, Object>> getEvents() {
        return events;
    }

    Map<String, Set<String>> getSegments() {
        return segments;
    }

    SdkConfig getConfiguration() {
        return configuration;
    }

    /** The values that can be substituted into URL templates: device values, then user attributes. */
    Map<String, Object> getKeywordValues() {
        // A new map is built on every call, so callers may change it freely.
        Map<String, Object> values = new HashMap<>();
        if (configHolder != null) {
            values.putAll(configHolder.getAttributes());
        }
        // Each putAll overwrites earlier keys, so user attributes win over device values, which
        // win over the config holder's. With os=android from the device and os=x from the user,
        // the result has os=x.
        values.putAll(deviceAttributes);
        values.putAll(attributes);
        return values;
    }

    /** The data version, passed along with expanded URLs. */
    int getMaxPathLength() {
        return version;
    }
}
