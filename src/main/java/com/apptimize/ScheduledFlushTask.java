/*
 * Runnable carrying a store key and both checksums from a disagreeing broadcast. When run, it
 * passes itself to the ServiceBridge's recheck, so recheck gets the key and both checksums
 * together.
 */
package com.apptimize;

/** Checks a store's checksum again a while after a broadcast disagreed with it. */
class ScheduledFlushTask implements Runnable {
    final ServiceBridge outer;
    final String key;
    final long msgChecksum;
    final long myChecksum;

    ScheduledFlushTask(ServiceBridge outer, String key, long msgChecksum, long myChecksum) {
        this.outer = outer;
        this.key = key;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
    }

    @Override
    public void run() {
        outer.recheck(this);
    }
}
