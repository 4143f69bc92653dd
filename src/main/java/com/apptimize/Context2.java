/*
 * Gives one named store two backings: a private SharedPreferences file for key-value data and an
 * EntryDatabase that holds a journal of JSON entries. The journal is reached only through the
 * single Store. The Store caches the journal in memory after the first load and writes it back
 * whole on each save. Readers and writers opened from that Store all work against its cache.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Storage context of one persistent store (see {@link StoreNames}): its key-value preferences
 * and its journal of event entries (kept in an {@link EntryDatabase}), read and written in
 * transactions.
 */
class Context2 {
    static final String TAG = Context2.class.getSimpleName();

    private final Context context;
    private final StoreNames name;
    /**
     * Built once per Context2 and shared by every Store call, which reach it through owner.
     */
    private final EntryDatabase database;
    private final Store store;

    Context2(Context context, StoreNames name, ExecutorService executor) {
        this.context = context;
        this.name = name;
        this.database = new EntryDatabase(context, name);
        this.store = new Store(this);
    }

    /** The SQLite file of the entry journal. */
    EntryDatabase getDatabase() {
        return database;
    }

    /** The key-value data of this store. */
    SharedPreferences getStoredData() {
        // Each call names the file from TAG and the lowercased store name, so a constant FOO maps
        // to the file Context2.foo. MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(TAG + "." + name.name().toLowerCase(), Context.MODE_PRIVATE);
    }

    /**
     * getStore, getStorage and current all hand out the same Store instance.
     */
    Store getStore() {
        return store;
    }

    Store getStorage() {
        return store;
    }

    Store current() {
        return store;
    }

    /** The entry journal; it is kept in memory and persisted on each commit. */
    static class Store {
        final Context2 owner;
        /**
         * Null until the first load. After that it is the cached journal, which load returns
         * directly, so callers get the live list and not a copy.
         */
        private List<JSONObject> entries;

        Store(Context2 owner) {
            this.owner = owner;
        }

        /**
         * Reads the database only on the first call. Rows that are not valid JSON are logged and
         * left out, so until the next save rewrites the database the cache can hold fewer entries
         * than the database.
         */
        synchronized List<JSONObject> load() {
            if (entries == null) {
                entries = new ArrayList<>();
                for (String stored : owner.database.readAll()) {
                    try {
                        entries.add(new JSONObject(stored));
                    } catch (JSONException e) {
                        Logger.warn(TAG, "Dropping an unreadable entry", e);
                    }
                }
            }
            return entries;
        }

        synchronized void save(List<JSONObject> newEntries) {
            List<String> bodies = new ArrayList<>();
            for (JSONObject entry : newEntries) {
                bodies.add(entry.toString());
            }
            // The database is rewritten before the cache is replaced, so if replaceAll throws, the
            // cache still matches the last successful save.
            owner.database.replaceAll(bodies);
            // Copied so that later changes to the caller's list, such as a writer's pending list,
            // do not reach the cache.
            entries = new ArrayList<>(newEntries);
        }

        /** Removes every entry. */
        synchronized void reset() {
            save(new ArrayList<JSONObject>());
        }

        BaseListener openReader() {
            return new BaseListener(this);
        }

        DataListener openWriter() {
            return new DataListener(this);
        }
    }
}
