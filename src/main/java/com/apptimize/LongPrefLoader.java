/*
 * Runnable that reads one long preference from the SharedPreferences that ConfigStore supplies and
 * publishes it through an AtomicReference, so another thread can read the value once run has
 * finished.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicReference;

class LongPrefLoader implements Runnable {
    final Context appContext;
    final String key;
    final AtomicReference value;
    final long defValue;
    final ConfigStore configStore;

    LongPrefLoader(ConfigStore configStore, AtomicReference<Long> value, Context appContext, String key, long defValue) {
        this.configStore = configStore;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        SharedPreferences prefs = this.configStore.getPreferences(this.appContext);
        // Stores defValue, boxed, when the key is absent.
        this.value.set(Long.valueOf(prefs.getLong(this.key, this.defValue)));
    }
}
