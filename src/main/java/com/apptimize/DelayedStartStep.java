/*
 * Runs the manager's scheduled upload, unless the manager has already been shut down by the time
 * this step runs.
 */
package com.apptimize;

/**
 * The start step that {@link DelayedStartTask} posts to the main thread: it hands
 * the manager's first upload/fetch to the worker pool, off the main thread.
 */
class DelayedStartStep implements Runnable {
    final DelayedStartTask owner;

    DelayedStartStep(DelayedStartTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.em.shutdown) {
            return;
        }
        owner.em.scheduleUpload();
    }
}
