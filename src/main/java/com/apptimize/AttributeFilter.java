/*
 * Keeps the attribute store in memory and mirrors it as one JSON string under the "attributes"
 * preference key. The constructor loads it once, and merge and clear write it back after changing
 * it. Every method that touches the store is synchronized on the instance, so no read sees a
 * half-applied change. Reads use only the in-memory store, so the preferences are read only at
 * construction.
 */
package com.apptimize;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Persistent store of the user, device and SDK attributes (an {@link AttributeStore} kept in the
 * store's preferences).
 */
class AttributeFilter {
    static final String TAG = AttributeFilter.class.getSimpleName();
    private static final String KEY = "attributes";

    private final Context2 context;
    private final AttributeStore store;

    AttributeFilter(Context2 context, Environment environment) {
        this.context = context;
        this.store = load(context);
    }

    /**
     * An absent key and unreadable JSON both give an empty store; the unreadable value stays in
     * the preferences until the next save overwrites it.
     */
    private static AttributeStore load(Context2 context) {
        String stored = context.getStoredData().getString(KEY, null);
        if (stored != null) {
            try {
                return AttributeStore.fromQualifiedJson(new JSONObject(stored));
            } catch (JSONException e) {
                Logger.warn(TAG, "Dropping unreadable attributes", e);
            }
        }
        return new AttributeStore();
    }

    private void save() {
        SharedPreferences.Editor editor = context.getStoredData().edit();
        editor.putString(KEY, store.toJson().toString());
        // apply() updates the in-memory preferences at once but writes to disk asynchronously, so
        // a process killed right after may lose the latest change on disk.
        editor.apply();
    }

    /** Merges the values into the scope; returns whether anything changed. */
    synchronized boolean merge(AttributeScope scope, Map<String, Object> values) {
        // A null map does nothing, is reported as no change, and triggers no save.
        if (values == null) {
            return false;
        }
        boolean modified = store.merge(scope, values);
        if (modified) {
            save();
        }
        return modified;
    }

    synchronized void clear(AttributeScope scope) {
        store.removeQualified(scope);
        // Saves even when the scope had no entries, whereas merge writes only when something
        // changed.
        save();
    }

    /** Identifies the current attribute set: a checksum of the entries the key selects. */
    synchronized String resolve(AttributeKey key) {
        // Equal filtered maps give the same hex string, so callers can compare two results to tell
        // whether the selected attributes changed; an empty selection still yields the checksum of
        // an empty map.
        return Long.toHexString(CryptoUtils.mapChecksum(store.filter(key)));
    }

    /** The user attributes, by their own keys. */
    synchronized Map<String, Object> getGlobal() {
        return store.unqualifiedView(AttributeScope.USER);
    }

    /** Every public (non-internal) attribute, by qualified key. */
    synchronized Map<String, Object> getAll() {
        return store.filter(AttributeStore.createFilter());
    }

    synchronized Map<String, Object> getDevice() {
        return store.unqualifiedView(AttributeScope.DEVICE);
    }

    synchronized Map<String, Object> getFor(AttributeKey key) {
        return store.filter(key);
    }

    synchronized Map<String, Object> getByScope(AttributeScope scope) {
        return store.unqualifiedView(scope);
    }
}
