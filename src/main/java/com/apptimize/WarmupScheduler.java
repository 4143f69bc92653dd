package com.apptimize;

import java.util.concurrent.Executor;

/**
 * Opens a database in the background before it is first needed.
 */
class WarmupScheduler {
    final WarmableDatabaseHelper helper;

    WarmupScheduler(WarmableDatabaseHelper helper) {
        this.helper = helper;
    }

    void schedule(Executor executor) {
        executor.execute(new WarmupTask(this));
    }
}
