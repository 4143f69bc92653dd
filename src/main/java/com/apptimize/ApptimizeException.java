/*
 * Unchecked exception that carries only a message, with no cause attached.
 */
package com.apptimize;

/** Unchecked error for malformed experiment data or failed lookups. */
class ApptimizeException extends RuntimeException {
    ApptimizeException(String message) {
        super(message);
    }
}
