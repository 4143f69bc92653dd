/*
 * Runnable that runs whatever task its TaskHolder holds at the moment run is called.
 */
package com.apptimize;

class TaskRunnable implements Runnable {
    final TaskHolder holder;

    @Override
    public void run() {
        holder.task.run();
    }

    TaskRunnable(TaskHolder taskHolder) {
        holder = taskHolder;
    }
}
