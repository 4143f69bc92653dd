/*
 * Runs tasks so that a RuntimeException inside them is logged instead of thrown, either at once on
 * the caller's thread or later on the main thread.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

/** Constant predicate holders plus the guarded run/post helpers. */
final class BuildFlags {
    static boolean flag;
    static boolean debug;

    private static Handler mainHandler;

    private BuildFlags() {
    }

    /** Runs the task here; a failure inside it is logged, not thrown. */
    static void runSafely(String tag, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            Logger.error(tag, "task failed", e);
        }
    }

    /** Runs the task later on the main thread, guarded like {@link #runSafely}. */
    static void post(final String tag, final Runnable task) {
        Handler handler;
        // The lock ensures only one Handler is created even when several threads post for the
        // first time at once; the post itself happens outside the lock.
        synchronized (BuildFlags.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
            handler = mainHandler;
        }
        // The task is wrapped so a failure is caught when it runs on the main thread, not here in
        // the caller.
        handler.post(new SafeTask(tag, task));
    }

    static final class SafeTask implements Runnable {
        final String tag;
        final Runnable task;

        SafeTask(String tag, Runnable task) {
            this.tag = tag;
            this.task = task;
        }

        @Override
        public void run() {
            runSafely(tag, task);
        }
    }
}
