/*
 * Each newTask call returns a fresh single-use latch with a count of one: the first execute
 * releases every waiter, and later calls have no further effect.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

/** Makes the one-shot completion signal of SDK setup. */
final class TaskFactory {
    private TaskFactory() {
    }

    static Task newTask() {
        return new LatchTask();
    }

    /** A task whose execute() opens a latch others may wait on. */
    static final class LatchTask implements Task {
        final CountDownLatch latch = new CountDownLatch(1);

        @Override
        public void execute() {
            latch.countDown();
        }
    }
}
