/*
 * Wraps one run of a RepeatingTask: it stamps owner.lastTimestamp with the wall-clock time under
 * the owner's lock, then runs the task.
 */
package com.apptimize;

/** One run of a RepeatingTask: notes when it ran, then runs the task. */
class RepeatingTaskRunnable implements Runnable {
    final RepeatingTask owner;
    final Runnable task;

    RepeatingTaskRunnable(RepeatingTask owner, Runnable task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        synchronized (owner) {
            owner.lastTimestamp = System.currentTimeMillis();
        }
        // The task runs outside the lock, so a slow task does not block others waiting on the
        // owner.
        task.run();
    }
}
