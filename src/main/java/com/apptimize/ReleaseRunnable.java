/*
 * Calls release on the held ActivityViewManager on whatever thread runs it.
 */
package com.apptimize;

class ReleaseRunnable implements Runnable {
    final ActivityViewManager outer;
    ReleaseRunnable(ActivityViewManager outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        this.outer.release();
    }
}
