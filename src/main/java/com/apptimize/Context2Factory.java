/*
 * Creates a Context2 bound to the application context when there is one, and to the given context
 * otherwise. Before returning it, it queues a warm-up of the store's entry database on the
 * executor.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.ExecutorService;

/** Opens the SDK's persistent stores. */
final class Context2Factory {
    private Context2Factory() {
    }

    static Context2 create(Context context, StoreNames name, ExecutorService executor) {
        Context2 store = new Context2(context.getApplicationContext() != null ? context.getApplicationContext() : context, name, executor);
        new WarmupScheduler(store.getDatabase()).schedule(executor);
        return store;
    }
}
