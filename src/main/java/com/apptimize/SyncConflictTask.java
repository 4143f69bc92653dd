/*
 * Adds the owning ProcessSyncHandler to a ChecksumReport; the key, name, arguments and both
 * checksums go to the superclass unchanged.
 */
package com.apptimize;

/** Parameters of a process-sync diagnostic event: a replayed call left a different checksum. */
class SyncConflictTask extends ChecksumReport {
    final ProcessSyncHandler owner;

    SyncConflictTask(ProcessSyncHandler owner, String key, String name, Object[] args, long expected, long actual) {
        super(key, name, args, expected, actual);
        this.owner = owner;
    }
}
