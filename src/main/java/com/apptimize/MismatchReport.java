/*
 * ChecksumReport carrying the expected and actual checksums for a named key and its arguments,
 * plus a ServiceBridge owner.
 */
package com.apptimize;

/** Parameters of a checksum-mismatch diagnostic event. */
class MismatchReport extends ChecksumReport {
    final ServiceBridge owner;

    MismatchReport(ServiceBridge owner, String key, String name, Object[] args, long expected, long actual) {
        super(key, name, args, expected, actual);
        this.owner = owner;
    }
}
