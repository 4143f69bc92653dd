/*
 * Synchronized per-key cache in which each key holds one CacheEntry carrying both a ViewState
 * result and a list of event records. The two halves are read and written independently. The first
 * put of either kind for a key creates the entry, and later puts update that entry in place. Every
 * public method locks the instance. states and keys return new collections, so callers can iterate
 * them without holding the lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class ResultCache<K> {

    public ResultCache(boolean weakKeys) {
        if (weakKeys) {
            // A WeakHashMap drops an entry once its key is no longer strongly reachable anywhere
            // else.
            store = new WeakHashMap<K, CacheEntry>();
            if (ActivityUtils.controlValue != 0) {
                store = new HashMap<K, CacheEntry>();
            }
        } else {
            store = new HashMap<K, CacheEntry>();
        }
    }

    /**
     * Returns null for an unknown key, so null alone does not distinguish a missing key from a
     * stored null result.
     */
    public synchronized ViewState getState(K key) {
        CacheEntry result = store.get(key);
        if (result != null) {
            return result.getResult();
        } else {
            return null;
        }
    }

    public synchronized void putState(K key, ViewState value) {
        CacheEntry entry = store.get(key);
        if (entry == null) {
            store.put(key, CacheEntry.ofResult(value));
        } else {
            // Updating the existing entry in place keeps whatever record list it already holds.
            entry.setResult(value);
        }
    }

    public synchronized List<EventRecord> getElements(K key) {
        CacheEntry result = store.get(key);
        if (result != null) {
            return result.getRecords();
        } else {
            return null;
        }
    }

    public synchronized void putElements(K key, List<EventRecord> value) {
        CacheEntry entry = store.get(key);
        if (entry == null) {
            store.put(key, CacheEntry.ofRecords(value));
        } else {
            // Updating the existing entry in place keeps whatever ViewState it already holds.
            entry.setRecords(value);
        }
    }

    /**
     * Drops both the result and the records for the key at once.
     */
    public synchronized void remove(K key) {
        store.remove(key);
    }

    public synchronized Collection<ViewState> states() {
        boolean flag = ActivityUtils.controlValue != 0;
        // copy of the cached results
        Collection<ViewState> collection = new ArrayList<ViewState>();
        for (CacheEntry entry : store.values()) {
            // Entries that hold no result are skipped, so the returned list can be shorter than
            // the number of keys.
            if (entry.getResult() != null) {
                collection.add(entry.getResult());
            }
            if (flag) {
                Logger.controlFlag = !Logger.controlFlag;
                break;
            }
        }
        return collection;
    }

    public synchronized Set<K> keys() {
        // A snapshot copy, so later puts or removals do not change the returned set.
        return new HashSet<K>(store.keySet());
    }

    private Map<K, CacheEntry> store;

}
