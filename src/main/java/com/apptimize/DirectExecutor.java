/*
 * Runs each task at once on the calling thread, ignoring the id and queue position.
 */
package com.apptimize;

public class DirectExecutor implements DataProvider {
  @Override
  public void enqueueAtFront(DataSource id, Runnable r) {
    r.run();
  }

  @Override
  public void enqueue(DataSource id, Runnable r) {
    r.run();
  }
}
