package com.apptimize;

class PostingRunnable implements Runnable {
  final UiThreadRunner owner;
  final Runnable runnable;

  PostingRunnable(final UiThreadRunner owner, final Runnable r){
    this.owner=owner;
    this.runnable=r;
  }

  @Override
  public void run() {
    Interceptor.execute(UiThreadRunner.logTag, new RunnableForwarder(this));
  }
}
