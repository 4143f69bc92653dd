/*
 * Deferred call: run hands the stored task to the owner's runOnLogThread, so the work starts
 * wherever this wrapper is executed.
 */
package com.apptimize;

/**
 * Queued wrapper of {@link UiThreadRunner#post}: runs the task on the queue's thread as the runner's
 * current thread.
 */
class SerialTask implements Runnable {
    final UiThreadRunner owner;
    final Runnable task;

    SerialTask(UiThreadRunner owner, Runnable task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        owner.runOnLogThread(task);
    }
}
