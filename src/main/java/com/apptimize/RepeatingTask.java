/*
 * Runs a task at a fixed delay on a ScheduledExecutorService, aligning the first run to
 * lastTimestamp. start schedules once, and setInterval and reset reschedule a task that has been
 * started. cancel is final: after it, every method returns at once. All public methods are
 * synchronized around the single pending future.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RepeatingTask {
    private final ScheduledExecutorService executor;
    private final Runnable task;
    private ScheduledFuture<?> future;
    private long interval;

    long lastTimestamp;

    private boolean notStarted = true;
    private boolean runImmediately;
    private boolean cancelled = false;

    RepeatingTask(ScheduledExecutorService scheduledExecutorService, Runnable runnable, Long timestamp) {
        this.task = new RepeatingTaskRunnable(this, runnable);
        this.executor = scheduledExecutorService;
        if (timestamp != null) {
            this.lastTimestamp = timestamp;
        }
    }

    public synchronized void cancel() {
        if (cancelled) {
            return;
        }

        cancelScheduled();
        cancelled = true;
    }

    public synchronized void start() {
        if (cancelled || !notStarted) {
            return;
        }

        cancelScheduled();
        scheduleNext();
        notStarted = false;
    }

    public synchronized void reset() {
        if (cancelled) {
            return;
        }

        runImmediately = true;

        // Before start, reset only sets runImmediately, which the first start then consumes.
        if (notStarted) {
            return;
        }

        cancelScheduled();
        scheduleNext();
    }

    public synchronized void setInterval(long interval) {
        if (cancelled) {
            return;
        }

        this.interval = interval;

        if (notStarted) {
            return;
        }

        cancelScheduled();
        scheduleNext();
    }

    private void cancelScheduled() {
        if (future != null) {
            // Passing false lets a run already in progress finish; only later runs are dropped.
            future.cancel(false);
            future = null;
        }
    }

    private void scheduleNext() {
        long delay;
        // Nothing is scheduled, and future stays null, until setInterval gives a positive value.
        if (interval <= 0) {
            return; // no interval set yet
        }
        // When SchedulingFlags.enabled is set, the flag is cleared but the delay is still computed
        // below.
        if (runImmediately) {
            delay = 0;
            runImmediately = false;
            if (!SchedulingFlags.enabled) {
                future = this.executor.scheduleWithFixedDelay(task, delay, interval, TimeUnit.MILLISECONDS);
                return;
            }
        }

        // The delay is what remains until interval has passed since lastTimestamp, clamped to
        // 0..interval. With interval 1000 and lastTimestamp 300 ms ago it is 700; an overdue task
        // gives 0, and a future lastTimestamp caps at 1000. A null constructor timestamp leaves
        // lastTimestamp at 0, so the first run is immediate.
        delay = interval - ((System.currentTimeMillis() - lastTimestamp));

        if (delay < 0) {
            delay = 0;
        }

        if (delay > interval) {
            delay = interval;
        }

        future = this.executor.scheduleWithFixedDelay(task, delay, interval, TimeUnit.MILLISECONDS);
    }
}
