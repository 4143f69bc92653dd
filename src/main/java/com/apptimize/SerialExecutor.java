/*
 * Keeps its own queue and puts at most one drain job on the shared pool at a time; that job runs
 * queued tasks until the queue is empty. submit, execute and enqueue are the same entry point.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/** Runs its tasks one after the other, in order, on a shared pool. */
class SerialExecutor implements Executor {
    static final String TAG = SerialExecutor.class.getSimpleName();

    private final ExecutorService pool;
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private boolean running;

    SerialExecutor(ExecutorService pool) {
        this.pool = pool;
    }

    /** Queues the task behind the ones already queued. */
    void enqueue(Runnable task) {
        synchronized (this) {
            tasks.add(task);
            // A drain is already scheduled or running and will pick this task up, so no second one
            // is started.
            if (running) {
                return;
            }
            running = true;
        }
        // Started outside the lock, so the pool call never holds this executor's monitor.
        pool.execute(new Drain(this));
    }

    void submit(Runnable task) {
        enqueue(task);
    }

    @Override
    public void execute(Runnable task) {
        enqueue(task);
    }

    private void drain() {
        while (true) {
            Runnable task;
            synchronized (this) {
                task = tasks.poll();
                // running is cleared under the same lock that enqueue checks, so a task added now
                // is either polled by this loop or starts a new drain.
                if (task == null) {
                    running = false;
                    return;
                }
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                Logger.error(TAG, "task failed", e);
            }
        }
    }

    static final class Drain implements Runnable {
        final SerialExecutor owner;

        Drain(SerialExecutor owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.drain();
        }
    }
}
