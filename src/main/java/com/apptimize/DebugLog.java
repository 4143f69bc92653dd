/*
 * Debug trace that writes through Logger only after attach has run. Socket messages passed to
 * log(label, json) are written only between start and stop, while the other log methods write
 * whenever tracing is on. Both switches are volatile, so calls from any thread see the latest
 * state.
 */
package com.apptimize;

import android.content.Context;

import org.json.JSONObject;

/**
 * Debug trace of a pairing session: turned on by attach() in test mode; socket traffic is
 * traced while the socket is open (start/stop).
 */
final class DebugLog {
    static final String TAG = DebugLog.class.getSimpleName();

    private static volatile boolean enabled;
    private static volatile boolean active;

    private DebugLog() {
    }

    /**
     * Ignores both arguments. Once set, tracing stays on, since nothing here turns it off.
     */
    static void attach(Environment environment, Context context) {
        enabled = true;
    }

    static void start() {
        active = true;
        write("socket open");
    }

    static void stop() {
        // A stop with no preceding start writes nothing.
        if (active) {
            write("socket closed");
        }
        active = false;
    }

    /** Socket traffic. */
    static void log(String label, JSONObject json) {
        if (active) {
            write(label + json);
        }
    }

    static void log(String text) {
        write(text);
    }

    static void log(String label, long value) {
        write(label + value);
    }

    static void logValue(String label, long value) {
        write(label + value);
    }

    static void logObject(String label, Object value) {
        write(label + value);
    }

    static void mark(String label) {
        write(label);
    }

    static void trace(String label, Object value) {
        write(label + value);
    }

    static void traceView(String label, Object view) {
        write(label + view);
    }

    private static void write(String line) {
        if (enabled) {
            Logger.debug(TAG, line);
        }
    }
}
