/*
 * Wraps a single-thread executor whose thread this class creates and remembers, so isOnThread can
 * compare the caller against it. Every check variant ends in check, which only logs a warning and
 * never throws, so a call from the wrong thread carries on.
 */
package com.apptimize;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's single background thread. Stores run their state changes on it; the checks log
 * when a store method that belongs on it runs on another thread.
 */
class SdkWorker implements ThreadFactory, Executor {
    static final String TAG = SdkWorker.class.getSimpleName();

    private final ExecutorService executor;
    private volatile Thread thread;

    SdkWorker() {
        // Passing this as the factory routes every thread the executor starts through newThread,
        // so the recorded thread stays current if the executor starts a replacement.
        this.executor = Executors.newSingleThreadExecutor(this);
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, TAG);
        // Daemon, so a live worker does not keep the process from exiting.
        t.setDaemon(true);
        // A volatile write, so isOnThread on other threads sees the new thread.
        thread = t;
        return t;
    }

    /** Runs the task on the worker thread. */
    @Override
    public void execute(Runnable task) {
        executor.execute(task);
    }

    /** Runs the task on the given pool. */
    void execute(Executor pool, Runnable task) {
        // Does not touch the worker; the task runs wherever the given executor puts it.
        pool.execute(task);
    }

    long getTimestamp() {
        return System.currentTimeMillis();
    }

    boolean isOnThread() {
        // False until the executor has started its thread, since thread is null before the first
        // task.
        return Thread.currentThread() == thread;
    }

    boolean isActive() {
        return isOnThread();
    }

    boolean isEnabled() {
        return isOnThread();
    }

    boolean isReady() {
        return isOnThread();
    }

    void check() {
        if (!isOnThread()) {
            Logger.warn(TAG, "Not on the worker thread: " + Thread.currentThread().getName());
        }
    }

    void assertOnThread() {
        check();
    }

    void checkThread() {
        check();
    }

    void verifyThread() {
        check();
    }

    void assertBackground() {
        check();
    }
}
