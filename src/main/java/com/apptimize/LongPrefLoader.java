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

    LongPrefLoader(ConfigStore paramConfigStore, AtomicReference paramAtomicReference, Context paramContext, String paramString, long paramLong) {
        configStore = paramConfigStore;
        value = paramAtomicReference;
        appContext = paramContext;
        key = paramString;
        defValue = paramLong;
    }

    @Override
    public void run() {
        SharedPreferences localSharedPreferences = this.configStore.getPreferences(this.appContext);
        this.value.set(Long.valueOf(localSharedPreferences.getLong(this.key, this.defValue)));
    }
}
