/*
 * Holds two mutable slots for one view-cache key, a view state and a list of event records. Each
 * factory fills one slot and leaves the other null, and the setters can fill or replace either
 * slot later.
 */
package com.apptimize;

import java.util.List;

/** What the view cache holds for one key: its view state and its element list. */
class CacheEntry {
    private ViewState result;
    private List<EventRecord> records;

    private CacheEntry(ViewState result, List<EventRecord> records) {
        this.result = result;
        this.records = records;
    }

    static CacheEntry ofResult(ViewState result) {
        return new CacheEntry(result, null);
    }

    /**
     * The list is stored as passed, so changes the caller later makes to it show up here.
     */
    static CacheEntry ofRecords(List<EventRecord> records) {
        return new CacheEntry(null, records);
    }

    ViewState getResult() {
        return result;
    }

    void setResult(ViewState result) {
        this.result = result;
    }

    List<EventRecord> getRecords() {
        return records;
    }

    void setRecords(List<EventRecord> records) {
        this.records = records;
    }
}
