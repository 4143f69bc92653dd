/*
 * Derives every external string from the constant's name: getName lower-cases it under Locale.US,
 * getKey returns that same string, and getV3Prefix appends a dot. For example, PROCESS_SYNC gives
 * "process_sync" and "process_sync.".
 */
package com.apptimize;

import java.util.Locale;

/**
 * Kinds of events the SDK reports: the kinds of tracked (custom) events and the internal
 * diagnostics and error kinds kept by the {@link EventLog}.
 */
enum EventType {
    // tracked events
    CUSTOM,
    DETAILED,
    COMPOUND,
    SYSTEM,
    INTERNAL,
    // diagnostics
    NAME,
    MESSAGE,
    DIAGNOSTIC,
    DEBUG_CERTIFICATE,
    PROPERTY_LOOKUP_FAILED,
    MULTIPROCESS_NOT_ENABLED,
    JSON_PARSE_FAILURE,
    JSON_ERROR,
    PROCESS_SYNC,
    CHECKSUM_MISMATCH,
    CACHED_ENTRY,
    DISABLED,
    EMPTY_REQUEST_BODY,
    MISSING_ATTRIBUTE,
    VARIABLE_MISMATCH,
    PERSISTENCE;

    /** The name under which events of this kind are sent. */
    String getName() {
        // Because the string comes from name(), renaming a constant changes the name sent for its
        // events and the keys derived from it.
        return name().toLowerCase(Locale.US);
    }

    /** Key of this kind in messages sent to the editor. */
    String getKey() {
        return getName();
    }

    /** Prefix of the metric keys that count events of this kind. */
    String getV3Prefix() {
        return getName() + ".";
    }
}
