/*
 * Runs each task at once on the calling thread and logs any RuntimeException it throws instead of
 * letting it escape; an Error still propagates.
 */
package com.apptimize;

/**
 * Runs a task on the calling thread and keeps a failure inside it from escaping.
 */
final class Interceptor {
    static final String TAG = Interceptor.class.getSimpleName();

    static boolean enabled;

    private Interceptor() {
    }

    /**
     * The log line names the task kind as well as the label; execute below logs only the label.
     */
    static void intercept(TaskKind kind, Runnable task, String label) {
        try {
            task.run();
        } catch (RuntimeException e) {
            Logger.error(TAG, "task failed: " + kind + " " + label, e);
        }
    }

    static void execute(String label, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            Logger.error(TAG, "task failed: " + label, e);
        }
    }
}
