package com.apptimize;

class RefreshTask implements Runnable {
    final Refresher owner;

    RefreshTask(Refresher owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.refresh();
    }
}
