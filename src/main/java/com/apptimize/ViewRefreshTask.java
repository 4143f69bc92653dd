package com.apptimize;

/** Runs {@link ActivityViewManager#refresh(boolean)} on the log thread. */
class ViewRefreshTask implements Runnable {
    final ActivityViewManager owner;
    final boolean all;

    ViewRefreshTask(ActivityViewManager owner, boolean all) {
        this.owner = owner;
        this.all = all;
    }

    @Override
    public void run() {
        owner.refresh(all);
    }
}
