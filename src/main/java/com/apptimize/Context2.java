package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Storage context of one persistent store (see {@link StoreNames}): its key-value preferences
 * and its journal of event entries, read and written in transactions.
 */
class Context2 {
    static final String TAG = Context2.class.getSimpleName();

    private final Context context;
    private final StoreNames name;
    private final ExecutorService executor;
    private final Store store;

    Context2(Context context, StoreNames name, ExecutorService executor) {
        this.context = context;
        this.name = name;
        this.executor = executor;
        this.store = new Store(this);
    }

    StoreNames getName() {
        return name;
    }

    ExecutorService getExecutor() {
        return executor;
    }

    /** The key-value data of this store. */
    SharedPreferences getStoredData() {
        return context.getSharedPreferences(TAG + "." + name.name().toLowerCase(), Context.MODE_PRIVATE);
    }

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
        private static final String ENTRIES = "entries";

        final Context2 owner;
        private List<JSONObject> entries;

        Store(Context2 owner) {
            this.owner = owner;
        }

        synchronized List<JSONObject> load() {
            if (entries == null) {
                entries = new ArrayList<>();
                String stored = owner.getStoredData().getString(ENTRIES, null);
                if (stored != null) {
                    try {
                        JSONArray array = new JSONArray(stored);
                        for (int i = 0; i < array.length(); i++) {
                            entries.add(array.getJSONObject(i));
                        }
                    } catch (JSONException e) {
                        Logger.warn(TAG, "Dropping unreadable entries", e);
                        entries.clear();
                    }
                }
            }
            return entries;
        }

        synchronized void save(List<JSONObject> newEntries) {
            entries = new ArrayList<>(newEntries);
            JSONArray array = new JSONArray();
            for (JSONObject entry : entries) {
                array.put(entry);
            }
            owner.getStoredData().edit().putString(ENTRIES, array.toString()).apply();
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
