/*
 * Forwards a PostingRunnable's runnable to its owner's runSynchronized when run.
 */
package com.apptimize;

class RunnableForwarder implements Runnable {

  final PostingRunnable poster;

  RunnableForwarder(PostingRunnable poster) {
    this.poster = poster;
  }

  public void run() {
    poster.owner.runSynchronized(poster.runnable);
  }

}
