/*
 * Declares the one thing each queued batch entry must provide: its JSON form for the event store.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the entries queued by {@link EventBatch} for writing to the event store; also holds
 * two constant predicates of the obfuscated code (they stay false).
 */
abstract class BatchEntry {
    static boolean flag;
    static boolean debug;

    /** The entry as it is written to the store. */
    abstract JSONObject toJson() throws JSONException;
}
