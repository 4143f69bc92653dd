/*
 * Flushes an event batch and makes sure the flush runs on the SDK worker thread.
 */
package com.apptimize;

/** Periodic flush of an {@link EventBatch} to its store, run on the SDK worker thread. */
class FlushTask implements Runnable {
    static final String TAG = FlushTask.class.getSimpleName();

    final Environment config;
    final EventBatch batch;

    FlushTask(Environment config, EventBatch batch) {
        this.config = config;
        this.batch = batch;
    }

    @Override
    public void run() {
        SdkWorker worker = config.getThreadGuard();
        // When called from another thread, the task posts itself to the worker and returns, so the
        // flush only ever runs on the worker.
        if (!worker.isOnThread()) {
            worker.execute(this);
            return;
        }
        try {
            // Runtime failures are logged rather than thrown, so a failed flush does not propagate
            // into the worker.
            batch.flush();
        } catch (RuntimeException e) {
            Logger.error(TAG, "Flush failed", e);
        }
    }
}
