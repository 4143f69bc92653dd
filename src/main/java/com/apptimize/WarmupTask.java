package com.apptimize;

class WarmupTask implements Runnable {

    final WarmupScheduler owner;

    WarmupTask(WarmupScheduler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.helper.warmingUp = true;
        owner.helper.getWritableDatabase();
        owner.helper.warmingUp = false;
    }
}
