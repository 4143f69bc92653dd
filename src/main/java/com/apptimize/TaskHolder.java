/*
 * Immutable holder of one Runnable; the reference is fixed at construction.
 */
package com.apptimize;

/**
 * Holds the task that a {@link TaskRunnable} forwards to.
 */
class TaskHolder {
    final Runnable task;

    TaskHolder(Runnable task) {
        this.task = task;
    }
}
