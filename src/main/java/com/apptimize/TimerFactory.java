/*
 * Each createTask call wraps a Runnable in a DebouncedTask bound to the one scheduler given at
 * construction. createTimer returns a new daemon Timer on every call, each with its own thread.
 */
package com.apptimize;

import java.util.Timer;
import java.util.concurrent.ScheduledExecutorService;

/** Makes debounced tasks on the shared scheduler and one-off timers. */
class TimerFactory {
    private final ScheduledExecutorService scheduler;

    TimerFactory(ScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
    }

    DebouncedTask createTask(Runnable task) {
        return new DebouncedTask(scheduler, task);
    }

    Timer createTimer() {
        return new Timer(true);
    }
}
