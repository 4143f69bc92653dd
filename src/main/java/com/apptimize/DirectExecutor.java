package com.apptimize;

public class DirectExecutor implements TaskScheduler {
  @Override
  public void enqueueAtFront(TaskQueueId id, Runnable r) {
    r.run();
  }

  @Override
  public void enqueue(TaskQueueId id, Runnable r) {
    r.run();
  }
}
