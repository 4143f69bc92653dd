/*
 * Static pools created when the class is first loaded; each thread is named after its pool plus a
 * running number, for example apptimize-serial-1. The cached DEFAULT pool grows with demand, and
 * every other pool has exactly one thread, so work submitted to one of them runs one task at a
 * time in submission order.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/** The SDK's shared thread pools; all threads are daemon threads. */
final class ThreadPools {
    static final ExecutorService DEFAULT = Executors.newCachedThreadPool(new Factory("apptimize-default"));
    static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new Factory("apptimize-scheduler"));
    static final ScheduledExecutorService BATCH = Executors.newSingleThreadScheduledExecutor(new Factory("apptimize-batch"));
    static final ExecutorService SERIAL = Executors.newSingleThreadExecutor(new Factory("apptimize-serial"));
    static final ExecutorService background = Executors.newSingleThreadExecutor(new Factory("apptimize-background"));
    static final ExecutorService executor = Executors.newSingleThreadExecutor(new Factory("apptimize-upload"));

    private ThreadPools() {
    }

    static final class Factory implements ThreadFactory {
        final String name;
        private int count;

        Factory(String name) {
            this.name = name;
        }

        @Override
        public synchronized Thread newThread(Runnable r) {
            Thread thread = new Thread(r, name + "-" + (++count));
            // Daemon threads do not keep the JVM alive, so pending work is not waited for at exit.
            thread.setDaemon(true);
            return thread;
        }
    }
}
