/*
 * Runnable that calls refresh on its owner, so a refresh can be posted to an executor.
 */
package com.apptimize;

class RefreshTask implements Runnable {
    final Refreshable owner;

    RefreshTask(Refreshable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.refresh();
    }
}
