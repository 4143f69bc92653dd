package com.apptimize;

import android.app.Activity;
import android.view.View;

public class UiThreadRunner {
    static final String logTag;
    private static final String[] strings;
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

    private final ActivityCallbackQueue state = new ActivityCallbackQueue(this, null);
    private final SerialExecutor uiQueue = new SerialExecutor(ThreadPools.background);
    private Thread runningThread = null;
    private boolean dispatching = false;
    private Activity currentActivity = null;

    public void pause(Activity paramActivity) {
        this.state.setActivity(paramActivity);
        runOnActivityThread();
    }

    public void resume(Activity paramActivity) {
        this.state.clearActivity(paramActivity);
    }

    public void postTo(View paramView, Runnable paramRunnable) {
        if (EnvironmentUtils.isMainThread()) {
            runOnLogThread(wrapTask(paramRunnable));
            if (depth == 0) {
                return;
            }
        }
        paramView.post(wrapTask(paramRunnable));
    }

    private Runnable wrapTask(Runnable paramRunnable) {
        return new PostingRunnable(this, paramRunnable);
    }

    final synchronized void runSynchronized(Runnable paramRunnable) {
        Thread localThread = this.runningThread;
        this.runningThread = Thread.currentThread();
        try {
            paramRunnable.run();
        } finally {
            this.runningThread = localThread;
        }
    }

    public synchronized void runOnLogThread(Runnable paramRunnable) {
        Thread localThread = this.runningThread;
        this.runningThread = Thread.currentThread();
        boolean bool = this.dispatching;
        this.dispatching = true;
        try {
            BuildFlags.runSafely(logTag, paramRunnable);
        } finally {
            this.runningThread = localThread;
            this.dispatching = bool;
        }
    }

    public void post(Runnable paramRunnable) {
        postUiTask(new SerialTask(this, paramRunnable));
    }

    public void whenActivity(Runnable paramRunnable) {
        addCallback(new RunnableActivityListener(this, paramRunnable));
    }

    public void addCallback(ActivityCallback paramActivityCallback) {
        if (dispatching && runningThread == Thread.currentThread()) {
            paramActivityCallback.onActivity(state.getActivity());
            if (depth == 0) {
                return;
            }
        }
        state.add(paramActivityCallback);
        runOnActivityThread();
    }

    private void runOnActivityThread() {
        Activity localActivity = state.getActivity();
        if (localActivity == null) {
            Logger.debug(logTag, strings[7]);
            return;
        }
        localActivity.runOnUiThread(new ActivityDispatchTask(this, localActivity));
    }

    synchronized void notifyCallbacks(Activity paramActivity) {
        int i = depth;
        if (state.getActivity() != paramActivity) {
            Logger.info(logTag, strings[4]);
            return;
        }
        Thread localThread = this.runningThread;
        this.runningThread = Thread.currentThread();
        boolean bool = this.dispatching;
        this.dispatching = true;
        Activity localActivity = this.currentActivity;
        this.currentActivity = paramActivity;
        try {
            ActivityCallback localActivityCallback = state.poll(paramActivity);
            while (localActivityCallback != null) {
                BuildFlags.runSafely(logTag, new CallbackInvocation(this, localActivityCallback, paramActivity));
                localActivityCallback = state.poll(paramActivity);
                if (i != 0) break;
            }
        } finally {
            this.runningThread = localThread;
            this.dispatching = bool;
            this.currentActivity = localActivity;
        }
    }

    public void postUiTask(Runnable paramRunnable) {
        this.uiQueue.enqueue(paramRunnable);
    }

    public void checkThread() {
        if (DebugFlags.threadChecks) {
            synchronized (this) {
                if (this.runningThread != Thread.currentThread()) {
                    Logger.error(logTag, strings[3]);
                    throw new IllegalStateException(strings[2]);
                }
            }
        }
    }

    public synchronized void assertActivity(Activity paramActivity) {
        if (state.getActivity() != paramActivity) {
            Logger.error(logTag, strings[5]);
            throw new IllegalStateException(strings[6]);
        }
    }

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
