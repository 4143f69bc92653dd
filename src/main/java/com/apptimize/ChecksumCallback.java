/*
 * Holds only the flush task it was created for, so that task's checksums can be read later.
 */
package com.apptimize;

/** A checksum re-check that still disagrees; {@link ProcessInfoMap} reads its checksums. */
class ChecksumCallback {
    final ScheduledFlushTask outer;

    ChecksumCallback(ScheduledFlushTask outer) {
        this.outer = outer;
    }
}
