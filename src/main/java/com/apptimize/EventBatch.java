/*
 * Buffers BatchEntry items in memory and writes them to storage in batches. create schedules a
 * FlushTask on the given executor every 2000 ms after an initial 2000 ms delay. Every method that
 * touches the buffer first runs the environment's thread guard check.
 */
package com.apptimize;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class EventBatch {
    private Environment config;
    private ScheduledFuture<?> flushFuture;
    private final Context2 store;
    private final List<BatchEntry> pending = new LinkedList<>();

    private EventBatch(Context2 store, Environment config) {
        this.store = store;
        this.config = config;
    }

    public static EventBatch create(Context2 store, Environment config, ScheduledExecutorService runner) {
        EventBatch batch = new EventBatch(store, config);
        batch.flushFuture = runner.scheduleWithFixedDelay(new FlushTask(config, batch), 2000L, 2000L, TimeUnit.MILLISECONDS);
        return batch;
    }

    public void stop() {
        // Passing false lets a flush that is already running finish rather than interrupting it.
        this.flushFuture.cancel(false);
    }

    public void add(BatchEntry entry) {
        this.config.getThreadGuard().check();
        this.pending.add(entry);
    }

    public int size() {
        this.config.getThreadGuard().check();
        return this.pending.size();
    }

    public void flush() {
        this.config.getThreadGuard().check();
        // An empty buffer opens no writer.
        if (!this.pending.isEmpty()) {
            DataListener listener = this.store.getStorage().openWriter();
            try {
                listener.onExperiments(this.pending);
                listener.commit();
            } finally {
                listener.close();
            }
            this.pending.clear();
        }
    }

    public void flushTo(DataListener listener) {
        this.config.getThreadGuard().check();
        if (!this.pending.isEmpty()) {
            // Entries go to a listener the caller owns, with no commit, close or clear, so they
            // stay buffered afterwards.
            listener.onExperiments(this.pending);
        }
    }

    public void clear() {
        this.config.getThreadGuard().check();
        this.pending.clear();
    }
}
