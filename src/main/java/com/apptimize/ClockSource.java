/*
 * Lazily creates a single started HandlerThread and hands out its looper. getInstance is
 * synchronized, so concurrent first calls create only one thread.
 */
package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

/** The one background looper on which the multiprocess sync messages are handled. */
class ClockSource {
    static final String TAG = ClockSource.class.getSimpleName();

    private static ClockSource instance;

    private final HandlerThread thread;

    private ClockSource() {
        // The thread is started in the constructor, so getLooper() has a running looper to return.
        thread = new HandlerThread(TAG);
        thread.start();
    }

    static synchronized ClockSource getInstance() {
        // A thread that has died is replaced, so callers always get a looper whose thread was
        // alive when it was checked.
        if (instance == null || !instance.thread.isAlive()) {
            instance = new ClockSource();
        }
        return instance;
    }

    Looper getLooper() {
        return thread.getLooper();
    }
}
