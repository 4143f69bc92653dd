/*
 * Opens the helper's writable database ahead of use. warmingUp stays true during the open and is
 * reset in finally even if opening throws.
 */
package com.apptimize;

class WarmupTask implements Runnable {

    final WarmupScheduler owner;

    WarmupTask(WarmupScheduler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.helper.warmingUp = true;
        try {
            owner.helper.getWritableDatabase();
        } finally {
            owner.helper.warmingUp = false;
        }
    }
}
