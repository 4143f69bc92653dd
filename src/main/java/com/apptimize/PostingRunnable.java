/*
 * Wraps a runnable for a UiThreadRunner; running it passes a RunnableForwarder around this wrapper
 * to Interceptor.execute under the runner's log tag.
 */
package com.apptimize;

class PostingRunnable implements Runnable {
  final UiThreadRunner owner;
  final Runnable runnable;

  PostingRunnable(final UiThreadRunner owner, final Runnable runnable){
    this.owner=owner;
    this.runnable=runnable;
  }

  @Override
  public void run() {
    Interceptor.execute(UiThreadRunner.logTag, new RunnableForwarder(this));
  }
}
