/*
 * Keeps per-key lists of handlers in registration order. start gives each ResponseCallback its
 * cached value from a private SharedPreferences file named after the owner's class, or its
 * fallback when nothing is stored. publish takes each Source's value, writes it under every
 * cacheable callback's key, and then calls owner.report. close empties the handlers and turns
 * start and publish into no-ops for good.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loader of one store: on start it reads the persisted data of each registered handler (or the
 * handler's fallback) and hands it to the handler; on publish it persists the store's current
 * state (taken from its {@link Source} handlers) and publishes the store's checksum.
 */
class Dispatcher {
    static final String TAG = Dispatcher.class.getSimpleName();

    static final String REFRESH = "refresh";
    static final String ENTRIES = "entries";
    static final String TAGS_EVENT = "tags";
    static final String FETCH_EVENT = "fetch";
    static final String CHANGE_EVENT = "change";

    /** A handler that supplies the store's current state for persisting. */
    interface Source {
        Object getValue() throws JSONException;
    }

    private final Lifecycle owner;
    private final Environment environment;
    /**
     * LinkedHashMap keeps keys in first-registration order, so delivery and persisting follow that
     * order.
     */
    private final Map<String, List<Object>> handlers = new LinkedHashMap<>();
    private boolean started;
    private boolean closed;

    Dispatcher(Lifecycle owner, Context2 context, Environment environment) {
        this.owner = owner;
        this.environment = environment;
    }

    /**
     * Duplicates are allowed, so a handler registered twice receives or persists twice.
     */
    synchronized void register(String key, Object handler) {
        List<Object> list = handlers.get(key);
        if (list == null) {
            list = new ArrayList<>();
            handlers.put(key, list);
        }
        list.add(handler);
    }

    void addHandler(String key, Object handler) {
        register(key, handler);
    }

    /** Loads the persisted data and hands it to every registered loader. */
    synchronized void start() {
        if (closed) {
            return;
        }
        started = true;
        for (List<Object> list : handlers.values()) {
            for (Object handler : list) {
                // A handler can be both a ResponseCallback and a Source. Only its callback side is
                // used here.
                if (handler instanceof ResponseCallback) {
                    deliver((ResponseCallback) handler);
                }
            }
        }
    }

    void refresh() {
        start();
    }

    synchronized void stop() {
        started = false;
    }

    /** Persists the store's current state and publishes its checksum. */
    synchronized void publish() {
        if (closed) {
            return;
        }
        for (List<Object> list : handlers.values()) {
            for (Object handler : list) {
                if (handler instanceof Source) {
                    persist((Source) handler);
                }
            }
        }
        // report runs even when no Source is registered or a Source failed to serialise.
        owner.report();
    }

    void flush() {
        publish();
    }

    synchronized void close() {
        // Since closed stays true, a later register followed by start still does nothing.
        closed = true;
        started = false;
        handlers.clear();
    }

    @SuppressWarnings("unchecked")
    private void deliver(ResponseCallback handler) {
        Object value = null;
        // Only cacheable callbacks with a key read storage. The others, and callbacks whose key
        // holds nothing, get their fallback.
        if (handler.isCacheable() && handler.getCacheKey() != null) {
            value = read(handler.getCacheKey());
        }
        if (value == null) {
            value = handler.getFallbackValue();
        }
        try {
            handler.onResult(value);
        } catch (ClassCastException ex) {
            Logger.error(TAG, "Stored data has the wrong type", ex);
            handler.onResult(handler.getFallbackValue());
        }
    }

    private void persist(Source source) {
        Object value;
        try {
            value = source.getValue();
        } catch (JSONException ex) {
            Logger.error(TAG, "Could not serialise state", ex);
            return;
        }
        SharedPreferences.Editor editor = getPreferences().edit();
        // Every Source's value is written under every cacheable callback's key, so with two
        // Sources the later one in order wins each key.
        for (List<Object> list : handlers.values()) {
            for (Object handler : list) {
                if (handler instanceof ResponseCallback) {
                    ResponseCallback loader = (ResponseCallback) handler;
                    if (loader.isCacheable() && loader.getCacheKey() != null) {
                        // Passing null removes the key, so the next start hands the callback its
                        // fallback.
                        editor.putString(loader.getCacheKey(), value == null ? null : value.toString());
                    }
                }
            }
        }
        editor.apply();
    }

    private Object read(String key) {
        String stored = getPreferences().getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            // Only a stored JSON object or array comes back parsed. Any other text, including
            // numbers, booleans and text that fails to parse, comes back as the raw string, so
            // "42" returns the String 42.
            Object value = new JSONTokener(stored).nextValue();
            if (value instanceof JSONObject || value instanceof JSONArray) {
                return value;
            }
        } catch (JSONException ex) {
            Logger.warn(TAG, "Stored data is not JSON");
        }
        return stored;
    }

    private SharedPreferences getPreferences() {
        // The file name is TAG plus the owner's runtime simple class name, so two Dispatchers
        // whose owners share a class also share one file.
        return environment.getContext().getSharedPreferences(
                TAG + "." + owner.getClass().getSimpleName(), Context.MODE_PRIVATE);
    }
}
