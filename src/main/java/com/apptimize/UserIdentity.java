/*
 * Loads or creates one id per install and caches it in memory. getId is synchronized, so
 * concurrent first calls cannot create two different ids, and later calls return the cached value
 * without reading preferences.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/** Anonymous, persistent identity of this install (a random id created on first use). */
class UserIdentity {
    static final String TAG = UserIdentity.class.getSimpleName();
    private static final String KEY_ID = "id";

    private final Context context;
    private Long id;

    UserIdentity(Context context) {
        this.context = context;
    }

    synchronized Long getId() {
        if (id == null) {
            SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            if (preferences.contains(KEY_ID)) {
                // The default 0 is never returned here, because contains has already confirmed
                // that the key exists.
                id = preferences.getLong(KEY_ID, 0);
            } else {
                // Masking with Long.MAX_VALUE clears the sign bit, so the id lies between 0 and
                // Long.MAX_VALUE; for example, -5 becomes Long.MAX_VALUE - 4.
                id = new SecureRandom().nextLong() & Long.MAX_VALUE;
                // apply writes in the background; the field already holds the id, so this process
                // returns it even before the write finishes.
                preferences.edit().putLong(KEY_ID, id).apply();
            }
        }
        return id;
    }
}
