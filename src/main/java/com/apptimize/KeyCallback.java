package com.apptimize;

/** Told when the fetch of one tag key has finished. */
interface KeyCallback {
    /** success is false when the key's tags could not be fetched. */
    void onKeyFetched(String key, boolean success);
}
