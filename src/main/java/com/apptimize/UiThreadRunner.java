/*
 * Coordinates work that must run on the UI thread of a known activity. Callbacks wait in an
 * ActivityCallbackQueue until an activity is set; then notifyCallbacks, posted to that activity's
 * UI thread, drains them. Plain tasks go straight to runOnLogThread, to a view's post queue, or to
 * a serial background executor. runningThread and dispatching record which thread is inside a
 * section this class manages. addCallback uses them to run a callback at once when it is called
 * from inside one, and checkThread and assertStarted use them to verify callers.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

public class UiThreadRunner {
    static final String logTag;
    private static final String[] strings;
    /**
     * Shared switch. While it is zero, postTo and addCallback return after running work directly;
     * when it is non-zero, they also queue that work.
     */
    public static int depth = 0;

    static {
        // XOR-decodes the string table
        String[] encoded = {"", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int index = 0;
            while (index < chars.length) {
                int mask;
                switch (index % 5) {
                    case 0:
                        mask = 56;
                        break;
                    case 1:
                        mask = 36;
                        break;
                    case 2:
                        mask = 6;
                        break;
                    case 3:
                        mask = 103;
                        break;
                    default:
                        mask = 121;
                }
                chars[index] = (char) (chars[index] ^ mask);
                index++;
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
        logTag = UiThreadRunner.class.getSimpleName();
    }

    private final ActivityCallbackQueue state = new ActivityCallbackQueue(this);
    private final SerialExecutor uiQueue = new SerialExecutor(ThreadPools.background);
    /**
     * Thread currently inside a section this class manages, or null. Each entry saves the old
     * value and restores it on exit, so nested sections unwind correctly.
     */
    private Thread runningThread = null;
    /**
     * True while runOnLogThread or notifyCallbacks is on the stack; addCallback and assertStarted
     * read it.
     */
    private boolean dispatching = false;
    private Activity currentActivity = null;

    /**
     * Records the activity in the queue and immediately tries to dispatch any waiting callbacks to
     * it.
     */
    public void pause(Activity activity) {
        this.state.setActivity(activity);
        runOnActivityThread();
    }

    public void resume(Activity activity) {
        this.state.clearActivity(activity);
    }

    /**
     * On the main thread the task runs at once under runOnLogThread and, while depth is zero, is
     * not also posted; on any other thread it is posted to the view's message queue.
     */
    public void postTo(View view, Runnable task) {
        if (EnvironmentUtils.isMainThread()) {
            runOnLogThread(wrapTask(task));
            if (depth == 0) {
                return;
            }
        }
        view.post(wrapTask(task));
    }

    private Runnable wrapTask(Runnable task) {
        return new PostingRunnable(this, task);
    }

    /**
     * Marks the caller as the running thread while the task runs but leaves dispatching unset, so
     * checkThread passes inside it while assertStarted does not.
     */
    final synchronized void runSynchronized(Runnable task) {
        Thread previousThread = this.runningThread;
        this.runningThread = Thread.currentThread();
        try {
            task.run();
        } finally {
            this.runningThread = previousThread;
        }
    }

    /**
     * Unlike runSynchronized, this also sets dispatching, so callbacks the task adds through
     * addCallback run inline. Both fields are restored in finally, even if the task throws.
     */
    public synchronized void runOnLogThread(Runnable task) {
        Thread previousThread = this.runningThread;
        this.runningThread = Thread.currentThread();
        boolean wasDispatching = this.dispatching;
        this.dispatching = true;
        try {
            BuildFlags.runSafely(logTag, task);
        } finally {
            this.runningThread = previousThread;
            this.dispatching = wasDispatching;
        }
    }

    public void post(Runnable task) {
        postUiTask(new SerialTask(this, task));
    }

    public void whenActivity(Runnable task) {
        addCallback(new RunnableActivityListener(this, task));
    }

    public void addCallback(ActivityCallback callback) {
        // Inside a dispatch on this same thread, the callback runs immediately with the queue's
        // current activity; otherwise it is queued and a dispatch is attempted.
        if (dispatching && runningThread == Thread.currentThread()) {
            callback.onActivity(state.getActivity());
            if (depth == 0) {
                return;
            }
        }
        state.add(callback);
        runOnActivityThread();
    }

    private void runOnActivityThread() {
        Activity activity = state.getActivity();
        // With no activity set, callbacks stay queued until pause supplies one.
        if (activity == null) {
            Logger.debug(logTag, strings[7]);
            return;
        }
        // The dispatch task carries the activity it was created for, so notifyCallbacks can detect
        // a change of activity before it runs.
        activity.runOnUiThread(new ActivityDispatchTask(this, activity));
    }

    synchronized void notifyCallbacks(Activity activity) {
        int flag = depth;
        // Skips the drain when a different activity has been set since this dispatch was posted;
        // the queued callbacks wait for a later dispatch.
        if (state.getActivity() != activity) {
            Logger.info(logTag, strings[4]);
            return;
        }
        Thread previousThread = this.runningThread;
        this.runningThread = Thread.currentThread();
        boolean wasDispatching = this.dispatching;
        this.dispatching = true;
        Activity previousActivity = this.currentActivity;
        this.currentActivity = activity;
        try {
            // Each polled callback runs through runSafely with runningThread and dispatching set,
            // so a callback that adds another callback gets it run inline.
            ActivityCallback callback = state.poll(activity);
            while (callback != null) {
                BuildFlags.runSafely(logTag, new CallbackInvocation(this, callback, activity));
                callback = state.poll(activity);
                if (flag != 0) break;
            }
        } finally {
            this.runningThread = previousThread;
            this.dispatching = wasDispatching;
            this.currentActivity = previousActivity;
        }
    }

    public void postUiTask(Runnable task) {
        this.uiQueue.enqueue(task);
    }

    public void checkThread() {
        // Enforced only when DebugFlags.threadChecks is on. It then throws IllegalStateException
        // unless the caller is inside runSynchronized, runOnLogThread or notifyCallbacks on this
        // same thread, the only methods that set runningThread.
        if (DebugFlags.threadChecks) {
            synchronized (this) {
                if (this.runningThread != Thread.currentThread()) {
                    Logger.error(logTag, strings[3]);
                    throw new IllegalStateException(strings[2]);
                }
            }
        }
    }

    /**
     * Throws unless the given activity is the one the queue currently holds.
     */
    public synchronized void assertActivity(Activity activity) {
        if (state.getActivity() != activity) {
            Logger.error(logTag, strings[5]);
            throw new IllegalStateException(strings[6]);
        }
    }

    /**
     * Stricter than checkThread: beyond the thread check, which may be switched off, it always
     * requires dispatching, which runSynchronized alone does not set.
     */
    public synchronized void assertStarted() {
        checkThread();
        if (!dispatching) {
            Logger.error(logTag, strings[1]);
            throw new IllegalStateException(strings[0]);
        }
    }

    /** Drops the callbacks still waiting for an activity. */
    public void reset() {
        state.clear();
    }

    public UiThreadMonitor createMonitor() {
        return new UiThreadMonitor(this);
    }

}
