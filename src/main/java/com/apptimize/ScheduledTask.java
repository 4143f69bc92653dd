package com.apptimize;

/**
 * The scheduled run of a {@link DebouncedTask}: marks the task as started (so a later
 * schedule call plans a new run instead of keeping this one) and runs it.
 */
class ScheduledTask implements Runnable {
    final DebouncedTask owner;

    ScheduledTask(DebouncedTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (owner.lock) {
            // running is set under the lock before the task starts, so a schedule call made during
            // the run sees it; the task itself runs outside the lock.
            owner.running = true;
        }
        owner.task.run();
    }
}
