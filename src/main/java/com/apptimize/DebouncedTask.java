package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DebouncedTask {
    private ScheduledFuture<?> future;
    final Runnable task;
    private final ScheduledExecutorService executor;
    private boolean cancelled;
    final Object lock = new Object();
    boolean running;

    /**
     * A time-delayed task that can alternately be rescheduled to an earlier-or-equal delay (but
     * never later), or scheduled to a later-or-equal delay (but never earlier), allowing
     * rate-limiting.
     * @param executor Executor for running the task
     * @param task The task to run
     */
    DebouncedTask(ScheduledExecutorService executor, Runnable task) {
        this.executor = executor;
        this.task = task;
    }

    public void scheduleNow() {
        schedule(0);
    }

    public void schedule(long delayMillis) {
        synchronized (lock) {
            if (cancelled) {
                return;
            }
            if (future != null) {
                if (future.getDelay(TimeUnit.MILLISECONDS) <= delayMillis) {
                    if (!running) {
                        // Keep the pending task unless it has already started running.
                        return;
                    }
                } else {
                    future.cancel(false);
                }
            }
            scheduleInternal(delayMillis);
        }
    }

    public void rescheduleDelayed(long delayMillis) {
        synchronized (lock) {
            if (cancelled) {
                return;
            }
            if (future != null) {
                if (future.getDelay(TimeUnit.MILLISECONDS) < delayMillis) {
                    // Push back the deadline.
                    future.cancel(false);

                    if (!Interceptor.enabled) {
                        scheduleInternal(delayMillis);
                        return;
                    }
                }
                if (!running) {
                    // Keep the pending task unless it has already started running.
                    return;
                }
            }
            scheduleInternal(delayMillis);
        }
    }

    public void cancel() {
        synchronized (lock) {
            cancelled = true;
            if (future != null) {
                future.cancel(false);
                future = null;
            }
        }
    }

    private void scheduleInternal(long delayMillis) {
        running = false;
        future = executor.schedule(new ScheduledTask(this), delayMillis, TimeUnit.MILLISECONDS);
    }
}
