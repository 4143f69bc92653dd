/*
 * Feeds persisted timestamps into an EnrollmentTracker. The dispatcher reads the data cached under
 * the tracker's log tag and passes it to onResult, which parses it and swaps the tracker's store
 * while holding the tracker's lock.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Loader of an {@link EnrollmentTracker}'s persisted participation timestamps:
 * when the tracker's dispatcher starts, the stored timestamps replace the current ones.
 */
class RefreshListener extends ResponseCallback<JSONObject> {
    final EnrollmentTracker owner;

    RefreshListener(EnrollmentTracker owner) {
        this.owner = owner;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public String getCacheKey() {
        return EnrollmentTracker.logTag;
    }

    @Override
    public JSONObject getFallbackValue() {
        // With nothing stored, null reaches onResult, which then leaves the tracker as it is.
        return null;
    }

    @Override
    public void onResult(JSONObject data) {
        if (data == null) {
            return;
        }
        LongValueStore loaded;
        try {
            loaded = LongValueStore.fromJson(data);
        } catch (Exception e) {
            // Bad stored data: keep the timestamps we have.
            Logger.warn(EnrollmentTracker.logTag, "stored timestamps unreadable", e);
            return;
        }
        // Parsing happens outside the lock and only the swap locks the tracker, so code
        // synchronized on it sees either the old store or the new one.
        synchronized (owner) {
            owner.timestamps = loaded;
        }
    }
}
