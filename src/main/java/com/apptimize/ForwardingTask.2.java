package com.apptimize;

class ForwardingTask implements Runnable {

  final PostingRunnable poster;

  ForwardingTask(PostingRunnable poster) {
    this.poster = poster;
  }

  public void run() {
    poster.owner.execute(poster.runnable);
  }

}
